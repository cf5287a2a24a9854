/*
 * Gson fills one approver entry from snake_case JSON keys; approved_status arrives as an integer
 * code, not text.
 */
package com.solroren.lm.wmsmobile.data.model_response.exceptional

import com.google.gson.annotations.SerializedName

/**
 * Same properties and JSON keys as ApproverDetail, field for field.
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
