/*
 * Holds one history entry for an overtime requisition, tied to it through warrant_overtime_id.
 */
package com.solroren.lm.wmsmobile.data.model_response.overtimerequisition

/**
 * Every field is nullable, so callers must handle each value being absent.
 */
data class DataHistoryOvtRequisition(
    val approval_status: Int?,
    val created_at: String?,
    val created_by: Int?,
    val id: Int?,
    val reason: String?,
    val u_name: String?,
    val warrant_overtime_id: Int?
)
