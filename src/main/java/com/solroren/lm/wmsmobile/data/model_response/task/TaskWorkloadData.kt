/*
 * Describes one person's workload: account and customer ids, name, position, department and image
 * strings, counts of completed, incomplete, overdue and unscheduled tasks, a Double progress, and
 * a list of titled column totals.
 */
package com.solroren.lm.wmsmobile.data.model_response.task

data class TaskWorkloadData(
    val account_id: Int,
    val columns: List<TaskWorkloadColumn>,
    val completed: Int,
    val cus_id: Int,
    val position: String,
    val department_name: String,
    val image: String,
    val incomplete: Int,
    val name: String,
    val overdue: Int,
    val progress: Double,
    val unschedule: Int
)
