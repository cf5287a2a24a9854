/*
 * Wraps a nullable list of DataGoalList, so callers must handle null data.
 */
package com.solroren.lm.wmsmobile.data.model_response.task

data class TaskGoalListResponse(
    val data: List<DataGoalList>?,
    val message: String,
    val message_detail: String,
    val response_code: Int
)
