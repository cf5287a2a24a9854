package com.solroren.lm.wmsmobile.data.model_response.chat

/**
 * rooms/detail: one room with its totals and member_list.
 */
data class GetRoomDetailResponse(
    val `data`: DataRoom,
    val message: String,
    val response_code: Int
)
