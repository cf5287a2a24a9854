package com.solroren.lm.wmsmobile.data.model_response.chat

/**
 * message/total-unread-all; data is the unread count across all rooms.
 */
data class GetTotalUnreadResponse(
    val `data`: Int,
    val message: String,
    val response_code: Int
)
