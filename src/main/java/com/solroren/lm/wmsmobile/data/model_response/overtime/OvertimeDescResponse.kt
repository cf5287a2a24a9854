/*
 * Envelope pairing a nullable overtime description with a response code and messages.
 */
package com.solroren.lm.wmsmobile.data.model_response.overtime

data class OvertimeDescResponse(
    val data: DataOvertimeDesc?,
    val message: String,
    val message_detail: String?,
    val response_code: Int
)
