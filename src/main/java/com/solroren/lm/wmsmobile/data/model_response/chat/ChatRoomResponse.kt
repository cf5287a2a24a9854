/*
 * Holds DataChatRoom items with a message and a response code, with no total count.
 */
package com.solroren.lm.wmsmobile.data.model_response.chat

data class ChatRoomResponse(
    val data: List<DataChatRoom>,
    val message: String,
    val response_code: Int
)
