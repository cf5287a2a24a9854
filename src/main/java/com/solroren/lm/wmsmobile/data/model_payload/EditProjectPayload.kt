/*
 * Holds the edited fields of a project along with a token; image and due date may be null, while
 * every other field is required.
 */
package com.solroren.lm.wmsmobile.data.model_payload

data class EditProjectPayload (
    val cus_id: Int,
    val description: String,
    val privacy: String,
    val title: String,
    val token: String,
    val id: Int,
    val image: String?,
    val due_date: String?
)
