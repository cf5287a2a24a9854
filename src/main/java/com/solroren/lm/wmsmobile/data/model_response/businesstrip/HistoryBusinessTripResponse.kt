/*
 * Carries business trip history entries with a status message and a response code.
 */
package com.solroren.lm.wmsmobile.data.model_response.businesstrip

data class HistoryBusinessTripResponse (
    val data: List<DataHistoryBit>,
    val message: String,
    val response_code: Int
)
