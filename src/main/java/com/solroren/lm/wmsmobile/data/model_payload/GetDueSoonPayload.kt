/*
 * Immutable due-soon request values; id, filters and types are nullable and may be null, while
 * every other field must be supplied, including the activities_id list.
 */
package com.solroren.lm.wmsmobile.data.model_payload

data class GetDueSoonPayload(
    val cus_id: Int,
    val limit: Int,
    val order_by: String,
    val sort_order: String,
    val timezone_id: String,
    val token: String,
    val type: String,
    val activities_id: List<Int>,
    val id: Int?,
    val filters: TaskDashboardFilters?,
    val types: List<String>?
)
