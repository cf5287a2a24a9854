/*
 * Carries a response's message, code, detail text and errors, both as a list and as a single
 * message.
 */
package com.solroren.lm.wmsmobile.data.model_response

import com.google.gson.annotations.SerializedName

/**
 * Each SerializedName lets Gson fill camelCase fields such as responseCode from JSON keys such as
 * response_code.
 */
data class AddResponse(
    @SerializedName("message")
    var message: String,
    @SerializedName("response_code")
    var responseCode: Int,
    @SerializedName("errList")
    var errList: List<Err>,
    @SerializedName("errMsg")
    var errMsg: String,
    @SerializedName("message_detail")
    var messageDetail: String
)
