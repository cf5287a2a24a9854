/*
 * Holds a decoded claim list reply: approvers, ClaimData rows, a message, a response code and a
 * record count.
 */
package com.solroren.lm.wmsmobile.data.model_response.claim

import com.solroren.lm.wmsmobile.data.model_response.exceptional.Approvers
import com.google.gson.annotations.SerializedName

/**
 * The JSON key approver fills approvers, and every property is var, so callers can rewrite a
 * decoded reply.
 */
data class ClaimResponse(
    @SerializedName("approver")
    var approvers: List<Approvers>,
    @SerializedName("data")
    var data: List<ClaimData>,
    @SerializedName("message")
    var message: String,
    @SerializedName("response_code")
    var responseCode: Int,
    @SerializedName("totalRecords")
    var totalRecords: Int
)
