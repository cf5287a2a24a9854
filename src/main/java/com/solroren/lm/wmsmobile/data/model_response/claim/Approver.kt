/*
 * Holds one approver's entry on a claim as parsed from JSON by Gson.
 */
package com.solroren.lm.wmsmobile.data.model_response.claim

import com.google.gson.annotations.SerializedName

/**
 * All properties are var, so they can be changed after parsing, and its JSON keys match those of
 * ApproverDetail.
 */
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
