/*
 * Holds one task column with its activities and audit fields; only isSelected is mutable, so
 * selection can change in place.
 */
package com.solroren.lm.wmsmobile.data.model_response.task

data class Column(
    val activity: List<Activity>,
    val auto_complete_task: String,
    val created_at: String,
    val created_by: Int,
    val id: Int,
    val order: Int,
    val task_id: Int,
    val title: String,
    val total_activity: Int,
    val updated_at: Any,
    val updated_by: Int,
    var isSelected:Boolean
)
