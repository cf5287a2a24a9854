/*
 * Holds one non-null DataMessage with two message strings and an integer response code.
 */
package com.solroren.lm.wmsmobile.data.model_response.chat

data class SetPinnedMessageResponse(
    val data: DataMessage,
    val message: String,
    val message_detail: String,
    val response_code: Int
)
