/*
 * Wraps one TaskSummaryData with a message, a detail message and an integer response code.
 */
package com.solroren.lm.wmsmobile.data.model_response.task

data class TaskSummaryResponse(
    val data: TaskSummaryData,
    val message: String,
    val message_detail: String,
    val response_code: Int
)
