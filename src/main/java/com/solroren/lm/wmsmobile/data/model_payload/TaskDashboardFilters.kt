/*
 * Holds an optional single assignee and an optional assignee list, either of which may be null.
 */
package com.solroren.lm.wmsmobile.data.model_payload

data class TaskDashboardFilters(
    val assignee: Int?,
    val assignees: List<Int>?
)
