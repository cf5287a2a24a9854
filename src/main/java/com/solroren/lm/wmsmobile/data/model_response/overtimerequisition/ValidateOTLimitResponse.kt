/*
 * Carries a response code, a message and message_detail, which here is a list of strings.
 */
package com.solroren.lm.wmsmobile.data.model_response.overtimerequisition

data class ValidateOTLimitResponse(
    val message: String,
    val message_detail: List<String>,
    val response_code: Int
)
