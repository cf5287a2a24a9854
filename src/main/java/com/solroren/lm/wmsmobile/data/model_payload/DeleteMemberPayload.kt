/*
 * Immutable data class holding a token string with cus_id, id and account_id.
 */
package com.solroren.lm.wmsmobile.data.model_payload

data class DeleteMemberPayload(
    val token : String,
    val cus_id : Int,
    val id : Int,
    val account_id : Int
)
