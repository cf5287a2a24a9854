/*
 * Gson model of a detail reply for an exceptional item: approvers, one Data record, a message and
 * a response code.
 */
package com.solroren.lm.wmsmobile.data.model_response.exceptional

import com.google.gson.annotations.SerializedName

data class ExceptionalDetailResponse(
    @SerializedName("approver")
    var approver: List<ApproverDetail>,
    @SerializedName("data")
    var data: Data,
    @SerializedName("message")
    var message: String,
    @SerializedName("response_code")
    var responseCode: Int
)
