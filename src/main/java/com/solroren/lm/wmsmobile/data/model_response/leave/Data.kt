/*
 * Holds one leave record read from a JSON response, with Gson matching each snake_case key named
 * in @SerializedName to its camelCase property, including a nested list of AttachmentLeave
 * objects.
 */
package com.solroren.lm.wmsmobile.data.model_response.leave

import com.google.gson.annotations.SerializedName

/**
 * As a data class, its equals, hashCode and copy cover every property, the attachments list
 * included; all properties are var, so a parsed record can be changed in place, and only
 * isAllowApprove is declared nullable, so readers must handle a null there.
 */
data class Data(
    @SerializedName("cancel_id")
    var cancelId: String,
    @SerializedName("duration")
    var duration: String,
    @SerializedName("file_url")
    var fileUrl: String,
    @SerializedName("leave_by")
    var leaveBy: Int,
    @SerializedName("leave_created")
    var leaveCreated: String,
    @SerializedName("leave_date")
    var leaveDate: String,
    @SerializedName("leave_description")
    var leaveDescription: String,
    @SerializedName("leave_doc_file")
    var leaveDocFile: String,
    @SerializedName("leave_end_time")
    var leaveEndTime: String,
    @SerializedName("leave_id")
    var leaveId: Int,
    @SerializedName("leave_start_time")
    var leaveStartTime: String,
    @SerializedName("leave_status")
    var leaveStatus: Int,
    @SerializedName("leave_token")
    var leaveToken: String,
    @SerializedName("leave_type")
    var leaveType: String,
    @SerializedName("leave_type_id")
    var leaveTypeId: Int,
    @SerializedName("u_name")
    var uName: String,
    @SerializedName("status")
    var status: String,
    @SerializedName("u_nip")
    var uNip: String,
    @SerializedName("approved_by")
    var approvedBy: Int,
    @SerializedName("approved_level")
    var approvedLevel: Int,
    @SerializedName("leave_day_type")
    var leaveDayType: Int,
    @SerializedName("is_allow_approve")
    var isAllowApprove: Boolean?,
    @SerializedName("attachments")
    var attachments: List<AttachmentLeave>
)
