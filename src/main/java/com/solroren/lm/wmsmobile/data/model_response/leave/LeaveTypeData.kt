/*
 * Holds one leave type record as read from a server response. It is the element type of the data
 * list in LeaveTypeResponse, and each record nests a LeaveDetail.
 */
package com.solroren.lm.wmsmobile.data.model_response.leave

/**
 * Property names are snake_case so they match the JSON keys directly, without SerializedName
 * annotations. Only required_attachment is declared nullable, and settings such as allow_back_date
 * and is_unlimited are kept as String.
 */
data class LeaveTypeData(
    val type: String,
    val max_day: Int,
    val id: String,
    val date_request_limit: Int,
    val required_attachment: String?,
    val allow_back_date: String,
    val annual_quota: Int,
    val applicable_for: String,
    val apply_to: Int,
    val cancellable: Int,
    val cancellation_limit_day: Int,
    val cancellation_limit_from: String,
    val count_emergency: String,
    val count_emergency_day: Int,
    val created_at: String,
    val created_by: Int,
    val cus_id: Int,
    val days_allowed: String,
    val deleted_at: String,
    val deleted_by: Int,
    val expiry_date_of_carried_forward_leave: String,
    val include_holiday: String,
    val is_unlimited: String,
    val leave_additional_period: Int,
    val leave_detail: LeaveDetail,
    val leave_type_code: String,
    val max_carried: Int,
    val prorated: String,
    val status: Int,
    val updated_at: String,
    val updated_by: Int
)
