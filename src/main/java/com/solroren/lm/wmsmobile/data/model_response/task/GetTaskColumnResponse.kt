/*
 * Holds a list of column entries; message is nullable, so null-check it before use.
 */
package com.solroren.lm.wmsmobile.data.model_response.task

data class GetTaskColumnResponse(
    val `data`: List<DataSingleColumn>,
    val message: String?,
    val response_code: Int
)
