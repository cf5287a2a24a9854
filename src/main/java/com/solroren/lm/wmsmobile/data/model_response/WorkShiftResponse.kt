/*
 * Pairs a list of DataWorkShift entries with a message, a response code and an integer
 * totalRecords.
 */
package com.solroren.lm.wmsmobile.data.model_response

data class WorkShiftResponse(
    val data: List<DataWorkShift>,
    val message: String,
    val response_code: Int,
    val totalRecords: Int
)
