/*
 * Immutable holder for seven required, non-null timesheet-revise request values.
 */
package com.solroren.lm.wmsmobile.data.model_payload

data class TimesheetRevisePayload (
    val app_name : String ,
    val approved_by: Int,
    val cus_id: Int,
    val email_url : String,
    val exc_token : String ,
    val note : String ,
    val token : String ,
)
