/*
 * Pairs one DataActivity with its Column list, task id, messages and response code.
 */
package com.solroren.lm.wmsmobile.data.model_response.task

data class GetActivityDetailResponse(
    val data: DataActivity,
    val columns: List<Column>,
    val message: String,
    val task_id: Int,
    val message_detail: String,
    val response_code: Int
)
