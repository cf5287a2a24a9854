/*
 * Pairs a response code and message with a list of DataHistoryOvtRequisition entries.
 */
package com.solroren.lm.wmsmobile.data.model_response.overtimerequisition

data class HistoryOvtRequisitionResponse(
    val data: List<DataHistoryOvtRequisition>,
    val message: String,
    val response_code: Int
)
