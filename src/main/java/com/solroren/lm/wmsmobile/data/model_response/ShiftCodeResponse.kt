/*
 * Pairs a list of DataShiftCode entries with a message and an integer response code.
 */
package com.solroren.lm.wmsmobile.data.model_response

data class ShiftCodeResponse(
    val data: List<DataShiftCode>,
    val message: String,
    val response_code: Int
)
