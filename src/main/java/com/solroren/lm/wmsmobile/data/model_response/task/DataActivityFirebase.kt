/*
 * Holds one task record as plain data with no behaviour; every property except type is nullable,
 * counts and dates are stored as strings, and dueDate is typed Any?, so callers must parse or
 * type-check these values themselves.
 */
package com.solroren.lm.wmsmobile.data.model_response.task

/**
 * As a data class, equals and hashCode compare all 26 properties, including both members of the
 * similar pairs such as dueDate and due_date, so records differing in just one of a pair are
 * unequal.
 */
data class DataActivityFirebase(
    val account_id: String?,
    val assignee: String?,
    val assignee_name: String?,
    val assignee_photo: String?,
    val column_id: String?,
    val complete: String?,
    val complete_date: String?,
    val created_at: String?,
    val desc: String?,
    val description: String?,
    val dueDate: Any?,
    val due_date: String?,
    val endDate: String?,
    val files: String?,
    val code: String?,
    val id: String?,
    val order: String?,
    val priority: String?,
    val startDate: String?,
    val start_date: String?,
    val started_at: String?,
    val title: String?,
    val total_comment: String?,
    val total_file: String?,
    val type: String
)
