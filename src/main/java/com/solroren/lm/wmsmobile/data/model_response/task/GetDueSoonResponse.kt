/*
 * Holds DataDueSoon entries, a message, a response code and three nullable totals.
 */
package com.solroren.lm.wmsmobile.data.model_response.task

data class GetDueSoonResponse(
    val data: List<DataDueSoon>,
    val message: String,
    val response_code: Int,
    val total_due_soon: Int?,
    val total_overdue: Int?,
    val total_untracked: Int?
)
