/*
 * Holds one column entry of a task, with its title, position and audit fields.
 */
package com.solroren.lm.wmsmobile.data.model_response.task

data class DataSingleColumn(
    val auto_complete_task: String,
    val created_at: String,
    val created_by: Int,
    val id: Int,
    val order: Int,
    val task_id: Int,
    val title: String,
    val updated_at: String,
    val updated_by: Int
)
