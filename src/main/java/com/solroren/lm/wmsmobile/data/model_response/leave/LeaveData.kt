/*
 * Holds one leave record as Gson reads it from JSON. Each property is bound by @SerializedName to
 * a snake_case key, so a Kotlin name can differ from its key, as leaveDesc does from
 * leave_description. The approver key holds a nested list of Approver objects. All properties are
 * var, so the record can be changed after parsing.
 */
package com.solroren.lm.wmsmobile.data.model_response.leave

import com.google.gson.annotations.SerializedName

/**
 * Gson matches values by the serialized names, not by constructor position, so reordering
 * parameters does not change parsing. Duration is a Double, so fractional JSON numbers such as 0.5
 * keep their fraction.
 */
data class LeaveData (

        @SerializedName("account_id") var accountId:Int,
        @SerializedName("approved_by_name") var approvedByName:String,
        @SerializedName("approver") var approver:List<Approver>,
        @SerializedName("approver_name") var approverName:String,
        @SerializedName("duration") var duration:Double,
        @SerializedName("leave_by") var leaveBy:Int,
        @SerializedName("leave_created") var leaveCreated:String,
        @SerializedName("leave_date") var leaveDate:String,
        @SerializedName("leave_description") var leaveDesc:String,
        @SerializedName("leave_day_type") var leaveDayType:Int,
        @SerializedName("leave_end_time") var leaveEndTime:String,
        @SerializedName("leave_id") var leaveId:Int,
        @SerializedName("leave_start_time") var leaveStartTime:String,
        @SerializedName("leave_status") var leaveStatus:Int,
        @SerializedName("leave_token") var leaveToken:String,
        @SerializedName("leave_type") var leaveType:String,
        @SerializedName("leave_type_id") var leaveTypeId:Int,
        @SerializedName("name") var name:String,
        @SerializedName("nip") var nip:String,
        @SerializedName("rejected_by_name") var rejectedByName:String,
        @SerializedName("status") var status:String,
        @SerializedName("approved_by") var approvedBy:Int,
        @SerializedName("approved_level") var approvedLevel:Int,
        @SerializedName("leave_doc_file") var leaveDocFile:String,
        @SerializedName("file_url") var fileUrl:String


)
