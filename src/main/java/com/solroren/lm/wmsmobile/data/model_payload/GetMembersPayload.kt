/*
 * Immutable value that bundles a customer id, an id and a token string.
 */
package com.solroren.lm.wmsmobile.data.model_payload

data class GetMembersPayload(
    val cus_id: Int,
    val id: Int,
    val token: String
)
