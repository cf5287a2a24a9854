/*
 * Holds one DataMessage with two message strings, a response code and optional NotifPayload
 * entries.
 */
package com.solroren.lm.wmsmobile.data.model_response.chat

import com.solroren.lm.wmsmobile.data.model_response.exceptional.NotifPayload

data class CreateMessageResponse(
    val data: DataMessage,
    val message: String,
    val message_detail: String,
    val response_code: Int,
    val notif: List<NotifPayload>?
)
