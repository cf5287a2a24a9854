/*
 * Describes one leave record: its date, type, department, status, start and end times, and
 * creation time.
 */
package com.solroren.lm.wmsmobile.data.model_response

data class LeaveResult(
    val LeaveDate: String,
    val LeaveType: String,
    val LeaveTypeID: Int,
    val UName: String,
    val account_id: Int,
    val department_id: Int,
    val department_name: String,
    val include_holiday: String,
    val leave_day: Double,
    val leave_day_type: Int,
    val leave_status: Int,
    val leave_end_time: String,
    val leave_start_time: String,
    val created_at: String
)
