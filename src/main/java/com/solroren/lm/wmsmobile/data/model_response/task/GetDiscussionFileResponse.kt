/*
 * Holds the DataDiscussionFile list with a message and response code.
 */
package com.solroren.lm.wmsmobile.data.model_response.task

data class GetDiscussionFileResponse(
    val data: List<DataDiscussionFile>,
    val message: String,
    val response_code: Int
)
