/*
 * Wraps a single DataTargetList record with the server's status message and code.
 */
package com.solroren.lm.wmsmobile.data.model_response.task

data class TargetDetailResponse(
    val data: DataTargetList,
    val message: String,
    val message_detail: String,
    val response_code: Int
)
