/*
 * Holds one approver entry from a cancellation JSON response, with Gson mapping each snake_case
 * key onto its property.
 */
package com.solroren.lm.wmsmobile.data.model_response.cancellation

import com.google.gson.annotations.SerializedName

/**
 * The field target puts SerializedName on the backing field, which is where Gson's reflection
 * reads it.
 */
data class Approver(
    @field:SerializedName("account_id") var accountId: Int,
    @field:SerializedName("approved_date") var approvedDate: String,
    @field:SerializedName("approved_note") var approvedNote: String,
    @field:SerializedName("approved_status") var approvedStatus: Int,
    @field:SerializedName("name") var name: String,
    @field:SerializedName("position") var position: String
)
