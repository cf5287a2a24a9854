/*
 * Pairs a list of DataVisitAttendance entries with a message and an integer response code.
 */
package com.solroren.lm.wmsmobile.data.model_response

data class VisitAttendaceResponse(
    val data: List<DataVisitAttendance>,
    val message: String,
    val response_code: Int
)
