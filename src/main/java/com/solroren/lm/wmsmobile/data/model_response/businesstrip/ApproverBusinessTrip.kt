/*
 * Immutable holder for an approver's account, name, position, decision status, note and date.
 */
package com.solroren.lm.wmsmobile.data.model_response.businesstrip

data class ApproverBusinessTrip(
    val account_id: Int,
    val approved_date: String,
    val approved_note: String,
    val approved_status: Int,
    val name: String,
    val position: String
)
