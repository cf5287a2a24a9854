/*
 * Groups request, project, parent and cus ids with status and type fields, all read-only.
 */
package com.solroren.lm.wmsmobile.data.model_response.task

data class Data(
    val cus_id: Int,
    val parent_id: Int,
    val project_id: Int,
    val request_id: Int,
    val request_status: Int,
    val submission_type: String,
    val user_type: String
)
