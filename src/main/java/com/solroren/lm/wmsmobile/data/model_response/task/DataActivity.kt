/*
 * Holds one task as a plain data record, with equals, hashCode, copy and componentN derived from
 * its fields; subtasks in childs use the same type, so a task tree can nest to any depth.
 */
package com.solroren.lm.wmsmobile.data.model_response.task

/**
 * Only complete is a var and can be changed in place; other fields change only through copy, and
 * the nullable ones may hold null.
 */
data class DataActivity(
    val assignee: Int,
    val assignee_name: String,
    val assignee_photo: String,
    val column_id: Int,
    val column_name: String,
    var complete: String,
    val complete_date: String,
    val description: String,
    val due_date: String,
    val histories: List<History>,
    val files: List<Files>,
    val code: String,
    val id: Int,
    val order: Int,
    val priority: Int,
    val project_id: Int,
    val project_name: String,
    val title: String,
    val column_log: List<Any>,
    val created_at: String,
    val start_date: String,
    val started_at: String?,
    val total_comment: Int,
    val total_file: Int,
    val collaborators: List<Collaborator>?,
    val childs: List<DataActivity>?,
    val parent_id: Int?,
    val tags: List<Tag>?,
    val duration: String?,
    val current_status: String?,
    val paused_at: String?
)
