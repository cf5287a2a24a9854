/*
 * Holds DataChatPinned items, message, response code and totalRecords, the same shape as
 * ChatListResponse.
 */
package com.solroren.lm.wmsmobile.data.model_response.chat

data class ChatPinnedResponse(val data: List<DataChatPinned>,
                              val message: String,
                              val response_code: Int,
                              val totalRecords: Int)
