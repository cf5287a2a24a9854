/*
 * Holds one non-nullable DataMessage with two message strings and an integer code.
 */
package com.solroren.lm.wmsmobile.data.model_response.chat

data class DeleteMessageResponse(
    val `data`: com.solroren.lm.wmsmobile.data.model_response.chat.DataMessage,
    val message: String,
    val message_detail: String,
    val response_code: Int
)
