/*
 * Immutable value holding a token and three integer ids for a request.
 */
package com.solroren.lm.wmsmobile.data.model_payload

data class AddMemberPayload(
    val token: String,
    val cus_id: Int,
    val id: Int,
    val account_id: Int
)
