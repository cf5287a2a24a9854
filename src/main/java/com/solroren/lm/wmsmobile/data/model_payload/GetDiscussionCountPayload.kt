/*
 * Request fields pairing an integer id with a token for a count.
 */
package com.solroren.lm.wmsmobile.data.model_payload

data class GetDiscussionCountPayload (
    val id : Int,
    val token: String,
)
