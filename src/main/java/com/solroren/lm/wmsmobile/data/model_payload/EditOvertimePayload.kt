/*
 * Carries an overtime edit request as one immutable value; only the date, start and end times and
 * revise flag may be null.
 */
package com.solroren.lm.wmsmobile.data.model_payload

data class EditOvertimePayload(
    val token: String,
    val ot_token: String,
    val id: String,
    val ot_date: String?,
    val ot_start_time: String?,
    val ot_end_time: String?,
    val ot_reason: String,
    val is_revise: Boolean?,
    val app_name: String,
    val cus_id: String,
    val email_url: String,

    val attachments: List<String>

)
