/*
 * Holds one target with its progress numbers, dates, members and attached tasks.
 */
package com.solroren.lm.wmsmobile.data.model_response.task

/**
 * Only isTaskShow and tasks are var, so they can change after construction, and tasks starts empty
 * unless a list is passed.
 */
data class DataTargetList(
    val created_at: String,
    val created_by: Int,
    val current: Double,
    val goal_id: String,
    val id: String,
    val start: Float,
    val percentage: Float,
    val target: Double,
    val type: String,
    val title: String,
    val unit: String,
    val updated_at: String,
    val updated_by: Int,
    val members: List<DataTargetMember>,
    val total_tasks: Int,
    val due_date: String,
    val start_date: String,
    var isTaskShow: String,
    var tasks: List<DataTargetTask> = emptyList()
)
