/*
 * Gson maps a JSON reply with keys approver, data, message and response_code onto one overtime
 * record and its approvers.
 */
package com.solroren.lm.wmsmobile.data.model_response.overtime

import com.google.gson.annotations.SerializedName

data class OvertimeDetailResponse(
    @SerializedName("approver")
    var approver: List<ApproverDetail>,
    @SerializedName("data")
    var data: Data,
    @SerializedName("message")
    var message: String,
    @SerializedName("response_code")
    var responseCode: Int
)
