/*
 * Carries a leave revision request with approver, customer, leave token and type, note and email
 * URL, all non-null.
 */
package com.solroren.lm.wmsmobile.data.model_payload

data class LeaveRevisePayload(
    val app_name : String,
    val approved_by : Int,
    val cus_id : Int,
    val email_url : String,
    val leave_token : String,
    val leave_type : String,
    val note : String,
    val token : String
)
