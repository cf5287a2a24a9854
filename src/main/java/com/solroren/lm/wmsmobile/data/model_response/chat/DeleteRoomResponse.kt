/*
 * Holds data that may be null, two message strings and an integer code.
 */
package com.solroren.lm.wmsmobile.data.model_response.chat

data class DeleteRoomResponse(
    val `data`: Any?,
    val message: String,
    val message_detail: String,
    val response_code: Int
)
