/*
 * Combines a customer number, id, limit and token with TaskDashboardFilters and an id list, both
 * of which may be null.
 */
package com.solroren.lm.wmsmobile.data.model_payload

data class TaskWorkloadPayload(
    val cus_id: Int,
    val filters: TaskDashboardFilters?,
    val id: Int,
    val ids: List<Int>?,
    val limit: Int,
    val token: String
)
