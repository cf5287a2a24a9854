/*
 * Carries one string in data and a notif field typed Any, so callers must cast it.
 */
package com.solroren.lm.wmsmobile.data.model_response.task

data class GetRoomIdResponse(
    val `data`: String,
    val message: String,
    val message_detail: String,
    val notif: Any,
    val response_code: Int
)
