/*
 * Carries a token reply: a message, a numeric response code and the wms_token string.
 */
package com.solroren.lm.wmsmobile.data.model_response

data class GenerateTokenResponse(
    val message: String,
    val response_code: Int,
    val wms_token: String
)
