/*
 * Holds filter criteria that may each be null, except timezone_id, which is always required.
 */
package com.solroren.lm.wmsmobile.data.model_payload

/**
 * The list fields are MutableList, so their contents can still change after construction even
 * though the properties are val.
 */
data class ProjectDetailFilter(
    val title: String?,
    val assignee: Int?,
    val complete: String?,
    val priority: Int?,
    val due_date: MutableList<String> ?,
    val created_at: MutableList<String>?,
    val complete_date: MutableList<String>?,
    val collaborators: MutableList<Int>?,
    val tags: MutableList<Int>?,
    val timezone_id: String,
    val is_type: String?,
    val is_types: MutableList<String>?
)
