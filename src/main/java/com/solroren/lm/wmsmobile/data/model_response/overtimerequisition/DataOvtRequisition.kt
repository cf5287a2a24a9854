/*
 * Holds one overtime requisition record with its approval state, creator and approver ids and
 * names, and its dates and hours kept as strings.
 */
package com.solroren.lm.wmsmobile.data.model_response.overtimerequisition

import java.io.Serializable

/**
 * Serializable lets an instance be written out whole with Java serialization; isApproval is the
 * only var, so it alone can change after construction.
 */
data class DataOvtRequisition(
    val account_id: Int,
    val approval_reason: String?,
    val approval_status: Int,
    val approve_by: Int,
    val approve_by_name: String,
    val created_at: String,
    val created_by: Int,
    val created_by_name: String,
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
    val u_name: String,
    val updated_at: String,
    val updated_by: Int,
    var isApproval: Boolean
):Serializable
