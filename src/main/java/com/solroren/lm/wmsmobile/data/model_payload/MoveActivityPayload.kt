/*
 * Bundles a token, cus_id, column, activity and project ids with a DataActivityPayload list.
 */
package com.solroren.lm.wmsmobile.data.model_payload

data class MoveActivityPayload(
    val token: String,
    val cus_id: Int,
    val column_id: Int,
    val activity_id: Int,
    val activities: List<DataActivityPayload>,
    val project_id: Int,
)
