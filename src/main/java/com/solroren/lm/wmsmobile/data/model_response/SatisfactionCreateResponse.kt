/*
 * Carries the returned SatisfactionData with message, detail, an optional notif list and code.
 */
package com.solroren.lm.wmsmobile.data.model_response

data class SatisfactionCreateResponse(
    val data: SatisfactionData,
    val message: String,
    val message_detail: String,
    val notif: List<Any>?,
    val response_code: Int
)
