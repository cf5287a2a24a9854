/*
 * Carries one required DataValidation result alongside a message and numeric response code.
 */
package com.solroren.lm.wmsmobile.data.model_response

data class RecordValidationResponse(
    val data: DataValidation,
    val message: String,
    val response_code: Int
)
