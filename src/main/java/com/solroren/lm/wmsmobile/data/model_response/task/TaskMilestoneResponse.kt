/*
 * Wraps one TaskMilestoneData with a message, a detail message and an integer response code.
 */
package com.solroren.lm.wmsmobile.data.model_response.task

data class TaskMilestoneResponse(
    val data: TaskMilestoneData,
    val message: String,
    val message_detail: String,
    val response_code: Int
)
