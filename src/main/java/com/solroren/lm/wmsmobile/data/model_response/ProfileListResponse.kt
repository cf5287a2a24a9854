/*
 * Models a reply carrying DataProfile rows, a message, a response code and a totalRecords figure.
 */
package com.solroren.lm.wmsmobile.data.model_response

data class ProfileListResponse(
    val `data`: List<DataProfile>,
    val message: String,
    val response_code: Int,
    val totalRecords: Int
)
