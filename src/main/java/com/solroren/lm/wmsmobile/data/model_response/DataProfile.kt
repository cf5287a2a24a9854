/*
 * Holds one user's profile record, with each property named in snake_case and all properties set
 * through the constructor and read-only afterwards.
 */
package com.solroren.lm.wmsmobile.data.model_response

/**
 * Every property has a non-nullable type. Being a data class, it gets equals, hashCode, copy and
 * toString built from all of them. department_code is declared as Any, so callers must check its
 * runtime type before using it. Yes/no-style fields are mixed: is_approver is an Int, while
 * ignore_fr and is_outsite_allowed are Strings.
 */
data class DataProfile(
    val account_id: Int,
    val allow_photos_access: String,
    val app_name_1: String,
    val app_name_2: String,
    val app_name_3: String,
    val approver_1: Int,
    val approver_2: Int,
    val approver_3: Int,
    val cus_id: Int,
    val cus_name: String,
    val department_code: Any,
    val department_id: Int,
    val department_name: String,
    val dept_name: String,
    val employee_level: String,
    val face_id: String,
    val id: Int,
    val ignore_fr: String,
    val is_approver: Int,
    val is_outsite_allowed: String,
    val join_date: String,
    val last_login: String,
    val level_name: String,
    val pos_id: Int,
    val recognition_image: String,
    val shift_id: Int,
    val status: String,
    val u_address: String,
    val u_dob: String,
    val u_email: String,
    val u_employment_type: String,
    val u_gender: String,
    val u_id: Int,
    val u_image: String,
    val u_mobile: String,
    val u_name: String,
    val u_nip: String,
    val u_phone: String,
    val u_position: String,
    val u_role: Int,
    val u_status: Int,
    val user_imei: String
)
