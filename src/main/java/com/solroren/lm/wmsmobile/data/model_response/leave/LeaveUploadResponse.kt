/*
 * Holds the server's reply to a leave file upload, with Gson filling each property from the JSON
 * key named in its annotation.
 */
package com.solroren.lm.wmsmobile.data.model_response.leave

import com.google.gson.annotations.SerializedName

/**
 * Typed Any?, firebase_data takes whatever JSON shape arrives, as Gson maps, lists, Double
 * numbers, strings or booleans.
 */
data class LeaveUploadResponse(
    @SerializedName("file_name")
    var fileName: String,
    @SerializedName("message")
    var message: String,
    @SerializedName("message_detail")
    var messageDetail: String?,
    @SerializedName("response_code")
    var responseCode: Int,
    @SerializedName("firebase_data")
    val firebase_data: Any?
)
