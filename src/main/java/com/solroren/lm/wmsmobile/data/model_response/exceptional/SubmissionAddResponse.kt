/*
 * Gson model of a submission-add reply; message and responseCode are non-null, while email, notif,
 * messageDetail and errList are nullable.
 */
package com.solroren.lm.wmsmobile.data.model_response.exceptional

import com.google.gson.annotations.SerializedName

data class SubmissionAddResponse(
    @SerializedName("email")
    val email: List<EmailPayload>?,
    @SerializedName("notif")
    val notif: List<NotifPayload>?,
    @SerializedName("message")
    val message: String,
    @SerializedName("message_detail")
    val messageDetail: String?,
    @SerializedName("response_code")
    val responseCode: Int,
    @SerializedName("errList")
        val errList: List<Err>?
)
