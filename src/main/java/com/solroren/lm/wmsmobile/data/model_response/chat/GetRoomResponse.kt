package com.solroren.lm.wmsmobile.data.model_response.chat

/**
 * rooms/list; response_code 999 marks a deactivated user.
 */
data class GetRoomResponse(
    val `data`: List<DataRoom>,
    val message: String,
    val response_code: Int
)
