/*
 * Describes one approver of an overtime request as Gson decodes it; the approval status stays a
 * numeric code and the approval date an unparsed string.
 */
package com.solroren.lm.wmsmobile.data.model_response.overtime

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
