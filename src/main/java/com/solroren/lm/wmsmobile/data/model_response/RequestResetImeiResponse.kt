/*
 * Reply to a reset IMEI request; both the EmailPayload list and message_detail may be null.
 */
package com.solroren.lm.wmsmobile.data.model_response

import com.solroren.lm.wmsmobile.data.model_response.exceptional.EmailPayload

data class RequestResetImeiResponse(
    val email: List<EmailPayload>?,
    val message: String,
    val message_detail: String?,
    val response_code: Int
)
