/*
 * Holds one task record as an immutable set of nullable fields, so any value that is absent stays
 * null.
 */
package com.solroren.lm.wmsmobile.data.model_response.task

/**
 * Numbers such as id, project_id and order are typed Double, so callers convert them before
 * treating them as integer keys. dueDate is Any and needs a type check before use. equals,
 * hashCode and copy compare or copy every field.
 */
data class DataActivityFirebase2(
    val account_id: String?,
    val assignee_name: String?,
    val assignee_photo: String?,
    val complete: String?,
    val complete_date: String?,
    val created_at: String?,
    val desc: String?,
    val description: String?,
    val dueDate: Any?,
    val due_date: String?,
    val files: String?,
    val code: String?,
    val priority: String?,
    val start_date: String?,
    val started_at: String?,
    val title: String?,
    val type: String?,
    val childs: List<Any>?,
    val collaborators: List<Any>?,
    val column_name: String?,
    val complete_percentage: Double?,
    val new_ticket: Boolean?,
    val parent_id: Double?,
    val project_id: Double?,
    val project_name: String?,
    val tags: List<Any>?,
    val urrent_user_id: Double?,
    val column_id: Double?,
    val id: Double?,
    val total_comment: Double?,
    val total_file: Double?,
    val assignee: Double?,
    val endDate: Double?,
    val order: Double?,
    val startDate: Double?
)
