/*
 * Pairs a customer number, id and token with TaskDashboardFilters, which may be null.
 */
package com.solroren.lm.wmsmobile.data.model_payload

data class TaskDashboardPayload(
    val cus_id: Int,
    val filters: TaskDashboardFilters?,
    val id: Int,
    val token: String
)
