/*
 * Wraps one TaskComparisonData with a message, message detail and response code.
 */
package com.solroren.lm.wmsmobile.data.model_response.task

data class TaskComparisonResponse(
    val data: TaskComparisonData,
    val message: String,
    val message_detail: String,
    val response_code: Int
)
