/*
 * Immutable data class holding a token string with cus_id and id integers.
 */
package com.solroren.lm.wmsmobile.data.model_payload

data class DeleteImageProjectPayload(
    val token : String,
    val cus_id : Int,
    val id : Int
)
