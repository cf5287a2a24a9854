/*
 * Gathers leave fields as nullable strings, while days and attachments are the only non-null ones.
 */
package com.solroren.lm.wmsmobile.data.model_payload

data class LeaveAddPayload(
    val token: String?,
    val cus_id: String?,
    val leave_type: String?,
    val leave_start_time: String?,
    val leave_end_time: String?,
    val leave_description: String?,
    val leave_day_type: String?,
    val days: Double,
    val leave_doc_file: String?,
    val attachments: List<String>
)
