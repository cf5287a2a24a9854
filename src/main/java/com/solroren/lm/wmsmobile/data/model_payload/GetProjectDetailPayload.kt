/*
 * Combines token, ids and limit with filters, ordering and sort direction that may be null; Kotlin
 * still requires each argument at construction.
 */
package com.solroren.lm.wmsmobile.data.model_payload

data class GetProjectDetailPayload(
    val token: String,
    val cus_id: Int,
    val id: Int,
    val limit: Int,
    val filters: ProjectDetailFilter?,
    val order_by: String?,
    val sort_order: String?,
)
