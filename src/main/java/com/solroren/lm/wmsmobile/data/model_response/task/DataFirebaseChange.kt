/*
 * Holds one task record as immutable values; as a Kotlin data class it gets generated equality,
 * hashing, copy and toString over every constructor property.
 */
package com.solroren.lm.wmsmobile.data.model_response.task

/**
 * No property has a default, so every argument must be passed, but only the last seven (created_at
 * through urrent_user_id) may be null. The typed Any fields startDate and endDate need a runtime
 * type check before use.
 */
data class DataFirebaseChange(
    val account_id: Int,
    val assignee: Int,
    val assignee_name: String,
    val assignee_photo: String,
    val code: String,
    val column_id: Int,
    val column_name: String,
    val complete: String,
    val complete_date: String,
    val complete_percentage: String,
    val current_user_id: Int,
    val description: String,
    val dueDate: List<String>,
    val due_date: String,
    val endDate: Any,
    val field: String,
    val id: Int,
    val new_ticket: Boolean,
    val order: Int,
    val parent_id: Int,
    val priority: String,
    val project_id: Int,
    val project_name: String,
    val startDate: Any,
    val start_date: String,
    val started_at: String,
    val title: String,
    val total_comment: Int,
    val total_file: Int,
    val type: String,
    val url: String,
    val created_at: String?,
    val desc: String?,
    val files: String?,
    val childs: List<Any>?,
    val collaborators: List<Any>?,
    val tags: List<Any>?,
    val urrent_user_id: Double?
)
