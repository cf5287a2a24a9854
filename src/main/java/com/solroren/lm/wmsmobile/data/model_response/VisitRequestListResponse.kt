/*
 * Pairs a list of DataVisit entries with a message and an integer response code.
 */
package com.solroren.lm.wmsmobile.data.model_response

data class VisitRequestListResponse(
    val data: List<DataVisit>,
    val message: String,
    val response_code: Int
)
