/*
 * Satisfaction check reply: a Boolean result, message, detail and an optional, untyped notif list.
 */
package com.solroren.lm.wmsmobile.data.model_response

data class SatisfactionCheckResponse(
    val `data`: Boolean,
    val message: String,
    val message_detail: String,
    val notif: List<Any>?,
    val response_code: Int
)
