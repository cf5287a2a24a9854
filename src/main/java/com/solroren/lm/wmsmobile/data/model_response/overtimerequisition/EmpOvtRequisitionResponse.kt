/*
 * Carries a list of employee overtime entries with a response code and message.
 */
package com.solroren.lm.wmsmobile.data.model_response.overtimerequisition

data class EmpOvtRequisitionResponse(
    val data: List<DataEmpOvtRequisition>,
    val message: String,
    val response_code: Int
)
