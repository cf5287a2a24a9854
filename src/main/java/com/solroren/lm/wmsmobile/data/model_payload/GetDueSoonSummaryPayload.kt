/*
 * Immutable summary request with separate sort fields and sort directions for the due-soon and
 * overdue lists; only id is nullable.
 */
package com.solroren.lm.wmsmobile.data.model_payload

data class GetDueSoonSummaryPayload(
    val cus_id: Int,
    val id: Int?,
    val limit: Int,
    val sort_direction_due_soon: String,
    val sort_direction_overdue: String,
    val sort_due_soon: String,
    val sort_overdue: String,
    val timezone_id: String,
    val token: String,
    val types: List<String>
)
