/*
 * Holds a task-template list reply with its status message and code.
 */
package com.solroren.lm.wmsmobile.data.model_response.task

data class GetTemplateListResponse(
    val data: List<TaskTemplateData>,
    val message: String,
    val message_detail: String,
    val response_code: Int
)
