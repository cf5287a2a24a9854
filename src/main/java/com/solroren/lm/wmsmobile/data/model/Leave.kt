/*
 * Describes one leave request: its requester, dates, type, status, approvers and attachment, with
 * mutable approval and selection flags and two derived date strings.
 */
package com.solroren.lm.wmsmobile.data.model

import com.solroren.lm.wmsmobile.utilities.DateUtils
import java.io.Serializable

/**
 * Java serialization writes the whole object, so the approver list's elements must be serializable
 * too.
 */
data class Leave(
    val leaveId: String,
    val leaveBy: Int,
    val nameUser: String,
    val duration: String,
    val description: String,
    val leaveApprover: List<LeaveApprover>,
    val dateSubmit: String,
    val leaveType: String,
    val leaveTypeId: Int,
    val leaveDayType: Int,
    val leaveDateStartEnd: String,
    val leaveStartDate: String,
    val leaveEndDate: String,
    val leaveToken: String,
    val leaveStatus: Int,
    val status: String,
    var approvedBy: Int,
    var approvedLevel: Int,
    val leaveDocFile: String,
    val fileUrl: String,
    var isRequiredAtt: Boolean,
    var isApproval: Boolean,
    var isSelected: Boolean
) : Serializable {
    /**
     * Recomputed on every read by passing leaveEndDate and both date patterns to DateUtils.parse;
     * the result may be null.
     */
    val leaveEndDateShow: String?
        get() = DateUtils.parse(leaveEndDate, "EEE, dd MMM yyyy", "dd MMMM yyyy")

    /**
     * Same conversion as leaveEndDateShow, applied to leaveStartDate.
     */
    val leaveStartDateShow: String?
        get() = DateUtils.parse(leaveStartDate, "EEE, dd MMM yyyy", "dd MMMM yyyy")
}
