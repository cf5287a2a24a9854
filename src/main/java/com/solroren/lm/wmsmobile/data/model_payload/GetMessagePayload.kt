/*
 * Holds message paging inputs: room, limit, offset id, take, and a parent id that may be null.
 */
package com.solroren.lm.wmsmobile.data.model_payload

data class GetMessagePayload(
    val cus_id: Int,
    val limit: Int,
    val offset_id: String,
    val room_id: String,
    val take: String,
    val parent_id: String?,
)
