/*
 * Models a reply carrying DataOfflineResponse rows with a message and a response code.
 */
package com.solroren.lm.wmsmobile.data.model_response

data class OfflineRecordResponse(
    val `data`: List<DataOfflineResponse>,
    val message: String,
    val response_code: Int
)
