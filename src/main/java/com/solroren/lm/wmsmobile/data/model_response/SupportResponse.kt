/*
 * Pairs a list of EmailSupport entries, held in the field email, with a message and a response
 * code.
 */
package com.solroren.lm.wmsmobile.data.model_response

data class SupportResponse(
    val email: List<EmailSupport>,
    val message: String,
    val response_code: Int
)
