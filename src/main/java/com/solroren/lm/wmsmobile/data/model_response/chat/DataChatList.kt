/*
 * Holds one chat-list entry as an immutable data class with no logic of its own.
 */
package com.solroren.lm.wmsmobile.data.model_response.chat

/**
 * All thirteen properties are non-null vals, so each must be given at construction, and any change
 * needs copy().
 */
data class DataChatList(val id :Int,
                        val photo :String,
                        val type :String,
                        val title :String,
                        val desc :String,
                        val update :String,
                        val favorite :Boolean,
                        val total: Int,
                        val last_message :String,
                        val last_person_name :String,
                        val last_person_id :Int,
                        val last_url :String,
                        val last_type :String)
