/*
 * Holds a list of DataMessage items alongside two message strings and an integer code.
 */
package com.solroren.lm.wmsmobile.data.model_response.chat

data class GetDirectMessageResponse(
    val `data`: List<com.solroren.lm.wmsmobile.data.model_response.chat.DataMessage>,
    val message: String,
    val message_detail: String,
    val response_code: Int
)
