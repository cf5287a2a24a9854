/*
 * Holds one leave record's approval and type details, with JSON keys mapped to snake_case names
 * through Gson annotations.
 */
package com.solroren.lm.wmsmobile.data.model_payload

import com.google.gson.annotations.SerializedName

/**
 * Only approvedBy and leaveDayType are integers; days, the level and the type id are kept as
 * strings.
 */
data class LeaveDataPayload(
    @SerializedName("approved_by")
    val approvedBy: Int,
    @SerializedName("approved_level")
    val approvedLevel: String,
    @SerializedName("days")
    val days: String,
    @SerializedName("leave_day_type")
    val leaveDayType: Int,
    @SerializedName("leave_token")
    val leaveToken: String,
    @SerializedName("leave_type")
    val leaveType: String,
    @SerializedName("leave_type_id")
    val leaveTypeId: String
)
