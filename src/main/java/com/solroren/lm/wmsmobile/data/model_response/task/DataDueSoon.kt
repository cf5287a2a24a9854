/*
 * Holds one task record with its assignee, project and column references, string-typed dates and
 * progress, child activities, collaborators, column log and tags; files and histories are typed
 * Any, so their shape is left open.
 */
package com.solroren.lm.wmsmobile.data.model_response.task

/**
 * isDashboard is the only var and the only property with a default, so callers can omit it and
 * flip it later.
 */
data class DataDueSoon(
    val assignee: Int,
    val assignee_name: String,
    val assignee_photo: String,
    val childs: List<DataActivity>,
    val code: String,
    val collaborators: List<Collaborator>,
    val column_id: Int,
    val column_log: List<ColumnLog>,
    val column_name: String,
    val complete: String,
    val complete_date: String,
    val complete_percentage: String,
    val created_at: String,
    val description: String,
    val due_date: String,
    val files: Any,
    val histories: Any,
    val id: Int,
    val order: Int,
    val parent_id: Int,
    val priority: Int,
    val project_id: Int,
    val project_name: String,
    val start_date: String,
    val started_at: String,
    val tags: List<Tag>,
    val title: String,
    val total_comment: Int,
    val total_file: Int,
    val updated_at: String,
    var isDashboard: Boolean=false
)
