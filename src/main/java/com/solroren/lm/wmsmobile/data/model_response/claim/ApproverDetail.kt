/*
 * Holds one approver's details on a claim as parsed from JSON by Gson.
 */
package com.solroren.lm.wmsmobile.data.model_response.claim

import com.google.gson.annotations.SerializedName

/**
 * Same fields and JSON keys as Approver, but Kotlin treats the two as distinct types that cannot
 * be used in place of each other.
 */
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
