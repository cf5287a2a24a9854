/*
 * Holds DataChatMedia items with a message and a response code, but no record total.
 */
package com.solroren.lm.wmsmobile.data.model_response.chat

data class ChatMediaResponse(val data: List<DataChatMedia>,
                             val message: String,
                             val response_code: Int)
