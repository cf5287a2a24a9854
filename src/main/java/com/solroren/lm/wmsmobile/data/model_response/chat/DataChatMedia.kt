/*
 * Holds one chat media record as an immutable data class with no logic.
 */
package com.solroren.lm.wmsmobile.data.model_response.chat

/**
 * All eight properties are non-null vals, and file_size is kept as a String, not a number.
 */
data class DataChatMedia(val id: Int,
                         val photo :String,
                         val date :String,
                         val title :String,
                         val room_name :String,
                         val message :String,
                         val url :String,
                         val file_size :String)
