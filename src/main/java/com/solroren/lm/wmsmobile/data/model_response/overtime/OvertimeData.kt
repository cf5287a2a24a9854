/*
 * Describes one overtime entry as Gson builds it from a JSON response, each property bound to its
 * snake_case key by @SerializedName so the Kotlin names can differ from the wire names. Status,
 * approval level, approver ids and all times arrive as plain Int or String values, with no parsing
 * or checks in this class.
 */
package com.solroren.lm.wmsmobile.data.model_response.overtime

import com.google.gson.annotations.SerializedName

/**
 * otDocFile is typed Any, so Gson picks its runtime type from the JSON value: a string stays a
 * String, a number becomes a Double and an object becomes a map.
 */
data class OvertimeData(
    @SerializedName("account_id")
    var accountId: Int,
    @SerializedName("approved_by_name")
    var approvedByName: String,
    @SerializedName("approver")
    var approver: List<Approver>,
    @SerializedName("approver_name")
    var approverName: String,
    @SerializedName("created_at")
    var createdAt: String,
    @SerializedName("duration")
    var duration: String,
    @SerializedName("ot_by")
    var otBy: Int,
    @SerializedName("ot_date")
    var otDate: String,
    @SerializedName("ot_description")
    var otDescription: String,
    @SerializedName("ot_doc_file")
    var otDocFile: Any,
    @SerializedName("ot_end_time")
    var otEndTime: String,
    @SerializedName("ot_end_time_real")
    var otEndTimeReal: String,
    @SerializedName("ot_id")
    var otId: Int,
    @SerializedName("ot_negative_impact")
    var otNegativeImpact: String,
    @SerializedName("ot_reason")
    var otReason: String,
    @SerializedName("ot_start_time")
    var otStartTime: String,
    @SerializedName("ot_start_time_real")
    var otStartTimeReal: String,
    @SerializedName("ot_status")
    var otStatus: Int,
    @SerializedName("ot_token")
    var otToken: String,
    @SerializedName("rejected_by_name")
    var rejectedByName: String,
    @SerializedName("u_name")
    var uName: String,
    @SerializedName("u_nip")
    var uNip: String,
    @SerializedName("approved_by")
    var approvedBy: Int,
    @SerializedName("approved_level")
    var approvedLevel: Int
)
