/*
 * Reports one discussion count as an Int, with a message and code.
 */
package com.solroren.lm.wmsmobile.data.model_response.task

data class GetDiscussionCountResponse(
    val data: Int,
    val message: String,
    val response_code: Int
)
