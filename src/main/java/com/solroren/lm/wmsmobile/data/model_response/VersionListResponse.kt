/*
 * Wraps a single DataChangeLog, not a list, with a message, a message detail and a response code.
 */
package com.solroren.lm.wmsmobile.data.model_response

data class VersionListResponse(
    val data: DataChangeLog,
    val message: String,
    val message_detail: String,
    val response_code: Int
)
