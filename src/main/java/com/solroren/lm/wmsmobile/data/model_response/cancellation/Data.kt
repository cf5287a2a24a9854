/*
 * Gson model of one cancellation record; every value keeps the JSON form it arrives in, with no
 * parsing or checks.
 */
package com.solroren.lm.wmsmobile.data.model_response.cancellation

import com.google.gson.annotations.SerializedName

data class Data(
    @SerializedName("account_id")
    var accountId: Int,
    @SerializedName("approved_date")
    var approvedDate: String,
    @SerializedName("approved_note")
    var approvedNote: String,
    @SerializedName("approved_status")
    var approvedStatus: Int,
    @SerializedName("date")
    var date: String,
    @SerializedName("id")
    var id: Int,
    @SerializedName("leave_end_time")
    var leaveEndTime: String,
    @SerializedName("leave_start_time")
    var leaveStartTime: String,
    @SerializedName("leave_type")
    var leaveType: String,
    @SerializedName("reason")
    var reason: String,
    @SerializedName("status_approval")
    var statusApproval: Int,
    @SerializedName("token")
    var token: String,
    @SerializedName("type")
    var type: String,
    @SerializedName("type_id")
    var typeId: Int,
    @SerializedName("u_name")
    var uName: String
)
