/*
 * Maps a reply's message, detail, numeric code and error list from JSON.
 */
package com.solroren.lm.wmsmobile.data.model_response.exceptional

import com.google.gson.annotations.SerializedName

/**
 * Unlike the other keys, "errList" is camelCase in the JSON.
 */
data class ExceptionalDeleteResponse(
    @SerializedName("message")
    var message: String,
    @SerializedName("message_detail")
    var messageDetail: String,
    @SerializedName("response_code")
    var responseCode: Int,
    @SerializedName("errList")
    var errList: List<Err>
)
