/*
 * Plain data class holding one overtime record, with equals, hashCode, copy and toString generated
 * from its constructor properties.
 */
package com.solroren.lm.wmsmobile.data.model_response.overtime

/**
 * Dates and maximum_hour stay as String, and deleted_at and deleted_by as Any, so callers must
 * parse or cast them.
 */
data class DataOvertimeDesc(
    val account_id: Int,
    val approval_status: Int,
    val approve_by: Int,
    val created_at: String,
    val created_by: Int,
    val cus_id: Int,
    val deleted_at: Any,
    val deleted_by: Any,
    val description: String,
    val encrypted_id: String,
    val id: Int,
    val maximum_hour: String,
    val negative_impact: String,
    val overtime_date: String,
    val reason: String,
    val status: String,
    val updated_at: String,
    val updated_by: Int
)
