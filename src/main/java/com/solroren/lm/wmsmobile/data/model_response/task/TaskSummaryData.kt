/*
 * Carries task counts by status (complete, incomplete, overdue, untracked) plus total_all and a
 * Double progress value; nothing here checks that the counts add up to total_all.
 */
package com.solroren.lm.wmsmobile.data.model_response.task

data class TaskSummaryData(
    val progress: Double,
    val total_all: Int,
    val total_complete: Int,
    val total_incomplete: Int,
    val total_overdue: Int,
    val total_untracked: Int
)
