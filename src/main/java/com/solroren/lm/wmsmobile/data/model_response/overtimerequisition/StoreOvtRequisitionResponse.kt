/*
 * Holds a response code, a message and message_detail, together with lists of EmailPayload and
 * NotifPayload objects.
 */
package com.solroren.lm.wmsmobile.data.model_response.overtimerequisition

import com.solroren.lm.wmsmobile.data.model_response.exceptional.EmailPayload
import com.solroren.lm.wmsmobile.data.model_response.exceptional.NotifPayload

data class StoreOvtRequisitionResponse(
    val email: List<EmailPayload>,
    val message: String,
    val message_detail: String,
    val notif: List<NotifPayload>,
    val response_code: Int,
    val web_notif: List<Any>
)
