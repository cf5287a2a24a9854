/*
 * Gson maps a leave duration reply: a Double duration, a message, and response_code as
 * responseCode.
 */
package com.solroren.lm.wmsmobile.data.model_response.leave

import com.google.gson.annotations.SerializedName

data class LeaveDurationResponse(
    @SerializedName("duration")
    var duration: Double,
    @SerializedName("message")
    var message: String,
    @SerializedName("response_code")
    var responseCode: Int
)
