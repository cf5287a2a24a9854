/*
 * Holds the reply to storing a comment, with optional email and notification payload lists.
 */
package com.solroren.lm.wmsmobile.data.model_response.task

import com.solroren.lm.wmsmobile.data.model_response.exceptional.EmailPayload
import com.solroren.lm.wmsmobile.data.model_response.exceptional.NotifPayload
import com.google.gson.annotations.SerializedName

/**
 * SerializedName maps each snake_case JSON key onto its property; the nullable fields may be
 * absent, and firebase_data stays untyped as Any?.
 */
data class StoreCommentResponse(
    @SerializedName("message")
    val message: String,
    @SerializedName("message_detail")
    val messageDetail: String?,
    @SerializedName("response_code")
    val responseCode: Int,
    @SerializedName("email")
    val email: List<EmailPayload>?,
    @SerializedName("notif")
    val notif: List<NotifPayload>?,
    @SerializedName("firebase_data")
    val firebase_data: Any?
)
