/*
 * Holds four optional leave filters under their Gson keys; uName is written as name, not u_name.
 * Because the class is Serializable, any non-null filter it holds must be serializable too.
 */
package com.solroren.lm.wmsmobile.data.model_payload

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class FilterLeaves(
    @SerializedName("leave_start_time") var leaveStartTime: LeaveStartTime?,
    @SerializedName("leave_type") var leaveType: LeaveTypeFilter?,
    @SerializedName("approver_name") var approverName: LeaveDateFilter?,
    @SerializedName("name") var uName: LeaveUnameFilter?
):Serializable
