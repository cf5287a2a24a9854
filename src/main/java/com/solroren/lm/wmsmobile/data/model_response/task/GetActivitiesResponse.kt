/*
 * Holds a list of DataActivity records with a nullable message and a response code.
 */
package com.solroren.lm.wmsmobile.data.model_response.task

data class GetActivitiesResponse(
    val data: List<DataActivity>,
    val message: String?,
    val response_code: Int
)
