/*
 * Holds a server reply that Gson fills from JSON, matching each property by its @SerializedName
 * key rather than by its Kotlin name, so renaming a property leaves parsing unchanged.
 */
package com.solroren.lm.wmsmobile.data.model_response

import com.solroren.lm.wmsmobile.data.model_response.exceptional.EmailPayload
import com.solroren.lm.wmsmobile.data.model_response.exceptional.NotifPayload
import com.solroren.lm.wmsmobile.data.model_response.task.DataTaskResponse
import com.google.gson.annotations.SerializedName

/**
 * Only message and responseCode are declared non-null; the other fields are nullable, data is
 * typed as DataTaskResponse and firebase_data stays untyped as Any?.
 */
data class CommonResponse
(
    @SerializedName("message") val message: String,
    @SerializedName("message_detail") val messageDetail: String?,
    @SerializedName("response_code") val responseCode: Int,
    @SerializedName("email") val email: List<EmailPayload>?,
    @SerializedName("notif") val notif: List<NotifPayload>?,
    @SerializedName("error")val error: List<String>?,

    @SerializedName("data") val data : DataTaskResponse?,

    @SerializedName("firebase_data") val firebase_data: Any?,

    @SerializedName("id") val id: Int?

)
