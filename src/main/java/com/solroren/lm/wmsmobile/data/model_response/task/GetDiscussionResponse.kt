/*
 * Holds DataDiscussion entries with a separate total_discussion count, message and code.
 */
package com.solroren.lm.wmsmobile.data.model_response.task

data class GetDiscussionResponse(
    val data: List<DataDiscussion>,
    val message: String,
    val response_code: Int,
    val total_discussion: Int
)
