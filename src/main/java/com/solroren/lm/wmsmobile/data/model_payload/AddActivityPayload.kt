/*
 * Groups token with cus_id, column_id and project_id; only parent_id may be null.
 */
package com.solroren.lm.wmsmobile.data.model_payload

data class AddActivityPayload(
    val token: String,
    val cus_id: Int,
    val column_id: Int,
    val project_id: Int,
    val parent_id: Int?
)
