/*
 * Response wrapper carrying a list of DepartmentData with a message, response code and record
 * total.
 */
package com.solroren.lm.wmsmobile.data.model_response

data class DepartmentResponse(
    val data: List<DepartmentData>,
    val message: String,
    val response_code: Int,
    val totalRecords: Int
)
