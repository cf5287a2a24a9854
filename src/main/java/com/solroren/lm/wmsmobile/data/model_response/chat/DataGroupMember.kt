/*
 * Holds one group member record as immutable values; the data class derives equality, hashing,
 * copy and toString from its thirteen fields.
 */
package com.solroren.lm.wmsmobile.data.model_response.chat

data class DataGroupMember(
    val account_id: Int,
    val count_unread: Int,
    val created_at: String,
    val email: String,
    val id: String,
    val image_url: String,
    val last_read_message: String,
    val last_read_message_id: String,
    val name: String,
    val phone: String,
    val position: String,
    val room_id: String,
    val status: String
)
