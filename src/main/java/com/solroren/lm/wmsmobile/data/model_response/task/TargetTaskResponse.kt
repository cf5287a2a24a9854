/*
 * Wraps a list of DataTargetTask records with the server's status message and code.
 */
package com.solroren.lm.wmsmobile.data.model_response.task

data class TargetTaskResponse(
    val data: List<DataTargetTask>,
    val message: String,
    val message_detail: String,
    val response_code: Int
)
