/*
 * Wraps one DataVisitDetail object, not a list, with a message and a response code.
 */
package com.solroren.lm.wmsmobile.data.model_response

data class VisitDetailResponse(
    val data: DataVisitDetail,
    val message: String,
    val response_code: Int
)
