/*
 * Holds untyped data and notif values, two message strings and an integer code.
 */
package com.solroren.lm.wmsmobile.data.model_response.chat

data class DeleteAllMessageResponse(
    val `data`: Any,
    val message: String,
    val message_detail: String,
    val notif: Any,
    val response_code: Int
)
