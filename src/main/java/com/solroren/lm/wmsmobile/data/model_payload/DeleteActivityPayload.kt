/*
 * Carries a token and four non-null integer ids naming one activity entry.
 */
package com.solroren.lm.wmsmobile.data.model_payload

data class DeleteActivityPayload(
    val token: String,
    val cus_id: Int,
    val id: Int,
    val activity_id: Int,
    val column_id: Int
)
