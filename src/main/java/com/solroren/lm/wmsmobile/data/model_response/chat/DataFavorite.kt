/*
 * Holds whether an account marked a room as favorite, with string ids.
 */
package com.solroren.lm.wmsmobile.data.model_response.chat

data class DataFavorite(
    val account_id: Int,
    val favorite: Boolean,
    val id: String,
    val room_id: String,
    val updated_at: String
)
