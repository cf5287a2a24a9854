/*
 * Wraps a list of DataAllowance with a message, a response code and a totalRecords count.
 */
package com.solroren.lm.wmsmobile.data.model_response.businesstrip

data class GetAllowanceResponse(
        val data: List<DataAllowance>,
        val message: String,
        val response_code: Int,
        val totalRecords: Int
)
