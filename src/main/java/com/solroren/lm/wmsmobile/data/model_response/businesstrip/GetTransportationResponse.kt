/*
 * Carries transportation entries, a status message, a response code and a total record count.
 */
package com.solroren.lm.wmsmobile.data.model_response.businesstrip

data class GetTransportationResponse (
    val data: List<DataTransportation>,
    val message: String,
    val response_code: Int,
    val totalRecords: Int
)
