/*
 * Immutable request values for a discussion lookup; ids is a list of untyped elements.
 */
package com.solroren.lm.wmsmobile.data.model_payload

data class GetDiscussionPayload(
    val cus_id: Int,
    val id: Int,
    val ids: List<Any>,
    val limit: Int,
    val pinned: String,
    val token: String
)
