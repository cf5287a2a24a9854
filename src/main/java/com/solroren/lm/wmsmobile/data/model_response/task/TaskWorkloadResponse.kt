package com.solroren.lm.wmsmobile.data.model_response.task

/**
 * task-management/dashboard/workload; one TaskWorkloadData per member.
 */
data class TaskWorkloadResponse(
    val data: List<TaskWorkloadData>,
    val message: String,
    val response_code: Int
)
