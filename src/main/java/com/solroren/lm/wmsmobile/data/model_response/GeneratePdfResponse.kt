/*
 * Wraps a PDF generation reply: a Data payload, message and numeric response code.
 */
package com.solroren.lm.wmsmobile.data.model_response

data class GeneratePdfResponse(
    val data: Data,
    val message: String,
    val response_code: Int
)
