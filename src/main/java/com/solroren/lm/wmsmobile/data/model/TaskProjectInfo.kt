/*
 * Pairs a type string with three optional payloads: a workload list, a summary and a milestone
 * comparison, each possibly null.
 */
package com.solroren.lm.wmsmobile.data.model

import com.solroren.lm.wmsmobile.data.model_response.task.TaskSummaryData
import com.solroren.lm.wmsmobile.data.model_response.task.TaskWorkloadData

data class TaskProjectInfo(
    val type: String,
    val workload_item: List<TaskWorkloadData>?,
    val summary_item: TaskSummaryData?,
    val comparison_milestone_item: TaskComparisonMilestone?
)
