/*
 * Holds a single String in data, with two message strings and an integer response code.
 */
package com.solroren.lm.wmsmobile.data.model_response.chat

data class UpdateRoomWallpaperResponse(
    val `data`: String,
    val message: String,
    val message_detail: String,
    val response_code: Int
)
