/*
 * Immutable request values: customer, item id, token, file filters and result limit.
 */
package com.solroren.lm.wmsmobile.data.model_payload

data class GetDiscussionFilePayload(
    val cus_id: Int,
    val id: Int,
    val token: String,
    val filters: FilterTaskFile,
    val limit: Int
)
