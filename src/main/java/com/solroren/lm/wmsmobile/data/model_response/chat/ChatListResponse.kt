/*
 * Holds DataChatList items with a message, a response code and a totalRecords count.
 */
package com.solroren.lm.wmsmobile.data.model_response.chat

data class ChatListResponse(val data: List<DataChatList>,
                            val message: String,
                            val response_code: Int,
                            val totalRecords: Int)
