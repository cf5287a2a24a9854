/*
 * Gson maps a leave detail reply onto this class: approvers, a Data payload, a message, the
 * response_code and an Err list.
 */
package com.solroren.lm.wmsmobile.data.model_response.leave

import com.solroren.lm.wmsmobile.data.model_response.exceptional.Err
import com.google.gson.annotations.SerializedName

/**
 * Gson fills these properties by reflection, so a JSON key that is absent can leave a non-null
 * property null.
 */
data class LeaveDetailResponse(
    @SerializedName("approver")
    var approver: List<DetailApprover>,
    @SerializedName("data")
    var `data`: Data,
    @SerializedName("message")
    var message: String,
    @SerializedName("response_code")
    var responseCode: Int,
    @SerializedName("errList")
    var errList: List<Err>
)
