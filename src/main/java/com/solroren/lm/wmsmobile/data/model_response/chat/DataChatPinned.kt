/*
 * Holds one pinned chat record as a data class with no logic.
 */
package com.solroren.lm.wmsmobile.data.model_response.chat

/**
 * isPin and type are var, so they can change in place, which alters equals and hashCode.
 */
data class DataChatPinned(val id :Int,
                    val photo :String,
                    val title :String,
                    val date :String,
                    val room_name :String,
                    val message :String,
                    val url :String,
                    val file_size: String,
                    var isPin :Boolean,
                    var type :String)
