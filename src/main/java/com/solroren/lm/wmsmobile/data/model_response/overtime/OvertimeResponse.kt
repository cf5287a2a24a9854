/*
 * Gson maps a paged JSON reply: overtime rows under data, approvers, message, response_code and
 * totalRecords.
 */
package com.solroren.lm.wmsmobile.data.model_response.overtime

import com.solroren.lm.wmsmobile.data.model_response.exceptional.Approvers
import com.google.gson.annotations.SerializedName

/**
 * Kotlin non-null types aren't enforced here; a missing key can leave null.
 */
data class OvertimeResponse(
    @SerializedName("approver")
    var approvers: List<Approvers>,
    @SerializedName("data")
    var data: List<OvertimeData>,
    @SerializedName("message")
    var message: String,
    @SerializedName("response_code")
    var responseCode: Int,
    @SerializedName("totalRecords")
    var totalRecords: Int
)
