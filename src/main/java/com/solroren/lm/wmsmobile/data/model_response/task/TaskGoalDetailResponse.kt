/*
 * Wraps a single DataGoalList with a message, message detail and response code.
 */
package com.solroren.lm.wmsmobile.data.model_response.task

data class TaskGoalDetailResponse(
    val data: DataGoalList,
    val message: String,
    val message_detail: String,
    val response_code: Int
)
