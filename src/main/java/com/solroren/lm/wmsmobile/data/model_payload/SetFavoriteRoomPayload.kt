/*
 * Pairs a room_id with a Boolean is_favorite flag in one value.
 */
package com.solroren.lm.wmsmobile.data.model_payload

data class SetFavoriteRoomPayload(
    val is_favorite: Boolean,
    val room_id: String)
