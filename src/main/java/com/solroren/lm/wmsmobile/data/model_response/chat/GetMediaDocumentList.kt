/*
 * Holds a list of DataMediaDocument items, an untyped notif value, two message strings and a code.
 */
package com.solroren.lm.wmsmobile.data.model_response.chat

data class GetMediaDocumentList(
    val `data`: List<com.solroren.lm.wmsmobile.data.model_response.chat.DataMediaDocument>,
    val message: String,
    val message_detail: String,
    val notif: Any,
    val response_code: Int
)
