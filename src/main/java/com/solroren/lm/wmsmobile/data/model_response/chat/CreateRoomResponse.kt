/*
 * Holds a single DataRoom with two message strings and a response code.
 */
package com.solroren.lm.wmsmobile.data.model_response.chat

data class CreateRoomResponse(
    val data: DataRoom,
    val message: String,
    val message_detail: String,
    val response_code: Int
)
