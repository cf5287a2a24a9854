/*
 * Immutable value holder where token, cus_id, column_id, activity_id and complete are required,
 * while the other six fields may be null.
 */
package com.solroren.lm.wmsmobile.data.model_payload

data class CompleteActivityPayload(
    val token: String,
    val cus_id: Int,
    val column_id: Int,
    val activity_id: Int,
    val complete: String,
    val project_id: Int?,
    val title: String?,
    val priority: Int?,
    val assignee: Int?,
    val description: String?,
    val due_date: String?
)
