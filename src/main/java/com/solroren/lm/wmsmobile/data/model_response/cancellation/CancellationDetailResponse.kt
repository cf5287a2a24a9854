/*
 * Gson model of a cancellation detail reply: the request record in Data, its approver list, a
 * message and a response code.
 */
package com.solroren.lm.wmsmobile.data.model_response.cancellation

import com.google.gson.annotations.SerializedName

data class CancellationDetailResponse(
    @SerializedName("approver")
    var approver: List<ApproverDetail>,
    @SerializedName("data")
    var data: Data,
    @SerializedName("message")
    var message: String,
    @SerializedName("response_code")
    var responseCode: Int
)
