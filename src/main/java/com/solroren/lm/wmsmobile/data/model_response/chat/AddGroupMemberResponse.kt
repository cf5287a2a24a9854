/*
 * Data class pairing a list of integers with two message strings and a response code.
 */
package com.solroren.lm.wmsmobile.data.model_response.chat

data class AddGroupMemberResponse(
    val data: List<Int>,
    val message: String,
    val message_detail: String,
    val response_code: Int
)
