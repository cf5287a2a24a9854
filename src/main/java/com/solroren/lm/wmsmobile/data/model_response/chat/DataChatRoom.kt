/*
 * Holds one chat message entry with its sender, text, reply and attachment details.
 */
package com.solroren.lm.wmsmobile.data.model_response.chat

/**
 * Only select_mode is var, so it can be toggled on an existing instance.
 */
data class DataChatRoom(
    val id: Int,
    val photo: String,
    val username: String,
    val date: String,
    val room_name: String,
    val message: String,
    val is_pinned: Boolean,
    val is_self: String,
    val is_reply: Boolean,
    val message_reply: String,
    val username_reply: String,
    val attachment_type: String,
    val attachment_url: String,
    val attachment_size: String,
    var select_mode: Boolean

)
