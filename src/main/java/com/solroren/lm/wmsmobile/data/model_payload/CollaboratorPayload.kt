/*
 * Pairs an account id and an id with a token and an optional project id.
 */
package com.solroren.lm.wmsmobile.data.model_payload

data class CollaboratorPayload(
    val account_id: Int,
    val id: Int,
    val token: String,
    val project_id:Int?
)
