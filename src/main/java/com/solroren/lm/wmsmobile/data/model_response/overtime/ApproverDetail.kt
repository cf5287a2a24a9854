/*
 * Carries the same keys, types and Gson mappings as Approver, so one approver JSON object fits
 * either class, though data class equality never matches across them.
 */
package com.solroren.lm.wmsmobile.data.model_response.overtime

import com.google.gson.annotations.SerializedName

data class ApproverDetail(
    @SerializedName("account_id")
    var accountId: Int,
    @SerializedName("approved_date")
    var approvedDate: String,
    @SerializedName("approved_note")
    var approvedNote: String,
    @SerializedName("approved_status")
    var approvedStatus: Int,
    @SerializedName("name")
    var name: String,
    @SerializedName("position")
    var position: String
)
