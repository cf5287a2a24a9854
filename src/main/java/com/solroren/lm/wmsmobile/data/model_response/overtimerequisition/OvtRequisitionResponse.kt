/*
 * Carries a list of DataOvtRequisition rows with totalRecords, a message and a response code.
 */
package com.solroren.lm.wmsmobile.data.model_response.overtimerequisition

data class OvtRequisitionResponse(
    val data: List<DataOvtRequisition>,
    val message: String,
    val response_code: Int,
    val totalRecords: Int
)
