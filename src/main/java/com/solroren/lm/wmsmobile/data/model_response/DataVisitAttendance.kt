/*
 * Immutable value holder for one attendance record, tied to its visit by visit_id.
 */
package com.solroren.lm.wmsmobile.data.model_response

data class DataVisitAttendance(
    val account_id: Int,
    val images: String,
    val remark: String,
    val time_record: String,
    val u_name: String,
    val u_nip: String,
    val visit_id: Int
)
