/*
 * Wraps a single string id for a room, with no token field alongside it.
 */
package com.solroren.lm.wmsmobile.data.model_payload

data class DeleteRoomPayload(
    val id: String
)
