package com.solroren.lm.wmsmobile.data.model_response.chat

/**
 * Shared by message/list, read-last-message, search and the pinned, thread, document, link and
 * module lists; data is the page of messages.
 */
data class GetMessageResponse(
    val `data`: List<DataMessage>,
    val message: String,
    val response_code: Int
)
