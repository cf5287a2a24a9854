/*
 * Gson fills one approver record from snake_case JSON keys; properties and keys match Approver
 * exactly, so a change to one shape may need mirroring.
 */
package com.solroren.lm.wmsmobile.data.model_response.exceptional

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
