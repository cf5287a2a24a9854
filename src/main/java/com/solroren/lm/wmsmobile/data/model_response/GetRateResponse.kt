/*
 * Wraps a rate reply holding a DataRate payload, message and numeric response code.
 */
package com.solroren.lm.wmsmobile.data.model_response

data class GetRateResponse(
    val data: DataRate,
    val message: String,
    val response_code: Int
)
