/*
 * Project creation values; only image, task_position_id and due_date accept null.
 */
package com.solroren.lm.wmsmobile.data.model_payload

data class AddProjectPayload(
    val cus_id: Int,
    val description: String,
    val privacy: String,
    val title: String,
    val token: String,
    val color: String,
    val image:String?,
    val task_position_id: Int?,
    val due_date: String?
)
