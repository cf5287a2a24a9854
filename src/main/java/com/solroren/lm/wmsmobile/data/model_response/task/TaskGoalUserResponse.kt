/*
 * Wraps a non-null list of DataGoalUser with a message, detail and response code.
 */
package com.solroren.lm.wmsmobile.data.model_response.task

data class TaskGoalUserResponse(
    val data: List<DataGoalUser>,
    val message: String,
    val message_detail: String,
    val response_code: Int
)
