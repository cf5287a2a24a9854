/*
 * Flat value object describing one leave request: who asked, leave type, dates, length and status.
 */
package com.solroren.lm.wmsmobile.data.model

data class LeaveReport(
    val name: String,
    val department: String,
    val account_id: String,
    val leaveType: String,
    val leaveTypeId: Int,
    val leaveDayType: Int,
    val duration: Double,
    val leaveStartDate: String,
    val leaveEndDate: String,
    val leaveSubmit: String,
    val leaveDesc: String,
    val leaveStatus: Int,
    val statusRemark: String,
)
