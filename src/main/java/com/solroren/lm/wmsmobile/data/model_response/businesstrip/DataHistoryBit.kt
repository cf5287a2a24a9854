/*
 * Holds one history entry with account, name, position, approval status, note and dates;
 * approved_date is typed Any.
 */
package com.solroren.lm.wmsmobile.data.model_response.businesstrip

data class DataHistoryBit(
    val account_id: Int,
    val approved_date: Any,
    val approved_note: String,
    val approved_status: Int,
    val created_at: String,
    val name: String,
    val position: String
)
