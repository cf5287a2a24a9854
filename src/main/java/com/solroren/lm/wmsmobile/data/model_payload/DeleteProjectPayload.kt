/*
 * Bundles a string token with two integer ids, cus_id and id, for a project.
 */
package com.solroren.lm.wmsmobile.data.model_payload

data class DeleteProjectPayload(
    val token:  String,
    val cus_id: Int,
    val id:     Int,
)
