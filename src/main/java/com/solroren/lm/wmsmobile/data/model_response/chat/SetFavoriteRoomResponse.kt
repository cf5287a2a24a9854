package com.solroren.lm.wmsmobile.data.model_response.chat

/**
 * rooms/set-favorite; data is the stored favourite entry.
 */
data class SetFavoriteRoomResponse(
    val `data`: DataFavorite,
    val message: String,
    val response_code: Int
)
