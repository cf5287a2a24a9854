/*
 * Holds DataChatThread items plus a message, a response code and a totalRecords count.
 */
package com.solroren.lm.wmsmobile.data.model_response.chat

data class ChatThreadResponse(val data: List<DataChatThread>,
                              val message: String,
                              val response_code: Int,
                              val totalRecords: Int)
