/*
 * Wraps a list of DataTargetList records with the server's status message and code.
 */
package com.solroren.lm.wmsmobile.data.model_response.task

data class TargetListResponse(
    val data: List<DataTargetList>,
    val message: String,
    val message_detail: String,
    val response_code: Int
)
