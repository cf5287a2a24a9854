/*
 * Holds the fields for an activity edit; with no @SerializedName, default Gson naming uses each
 * property name, such as cus_id, as its key, and only due_date, start_date and created_at may be
 * null.
 */
package com.solroren.lm.wmsmobile.data.model_payload

data class EditActivityPayload (
    val token: String,
    val cus_id: Int,
    val id: Int,
    val activity_id: Int,
    val title: String,
    val priority: Int,
    val assignee: Int,
    val assignee_name: String,
    val assignee_photo: String,
    val description: String,
    val due_date: String?,
    val project_id: Int,
    val complete: String,
    val start_date: String?,
    val created_at: String?
)
