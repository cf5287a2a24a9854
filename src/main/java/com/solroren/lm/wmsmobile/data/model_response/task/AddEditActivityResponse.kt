/*
 * Holds a response's code, id, messages and response_code, plus optional EmailPayload and
 * NotifPayload lists; firebase_data is typed Any?, so readers must cast it themselves.
 */
package com.solroren.lm.wmsmobile.data.model_response.task

import com.solroren.lm.wmsmobile.data.model_response.exceptional.EmailPayload
import com.solroren.lm.wmsmobile.data.model_response.exceptional.NotifPayload

data class  AddEditActivityResponse (
    val code: String?,
    val id: Int,
    val message : String,
    val message_detail : String,
    val response_code: Int,
    val email : List<EmailPayload>?,
    val notif: List<NotifPayload>?,
    val firebase_data:Any?
)
