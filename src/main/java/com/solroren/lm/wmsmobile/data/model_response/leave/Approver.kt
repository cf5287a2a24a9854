/*
 * Holds one approver's decision on a leave request as Gson maps it from JSON: who approved, with
 * the status, date and note kept as raw values.
 */
package com.solroren.lm.wmsmobile.data.model_response.leave

import com.google.gson.annotations.SerializedName

data class Approver(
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
