/*
 * Holds a list of Int values, two message strings and an integer code.
 */
package com.solroren.lm.wmsmobile.data.model_response.chat

data class DeleteGroupMemberResponse(
    val `data`: List<Int>,
    val message: String,
    val message_detail: String,
    val response_code: Int
)
