/*
 * Holds a server reply whose DataList entries may be null, with message and code.
 */
package com.solroren.lm.wmsmobile.data.model_response

data class RecordOtherResponse(
    val data: List<DataList>?,
    val message: String,
    val response_code: Int
)
