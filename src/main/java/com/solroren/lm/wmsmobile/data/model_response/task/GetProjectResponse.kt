/*
 * Holds project data and totalRecords; owner_list and project_list are nullable, so null-check
 * them before use.
 */
package com.solroren.lm.wmsmobile.data.model_response.task

data class GetProjectResponse(
    val `data`: List<DataProject>,
    val message: String,
    val owner_list: List<DataOwnerList>?,
    val project_list: List<DataProjectList>?,
    val response_code: Int,
    val totalRecords: Int
)
