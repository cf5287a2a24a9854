/*
 * Pairs a token with integer cus_id and id, plus a project_id that may be null.
 */
package com.solroren.lm.wmsmobile.data.model_payload

data class DuplicatePayload(
    val cus_id:     Int,
    val id:         Int,
    val token:      String,
    val project_id: String?,
)
