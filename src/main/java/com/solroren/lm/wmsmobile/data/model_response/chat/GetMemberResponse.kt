/*
 * Holds a list of DataGroupMember items alongside two message strings and an integer code.
 */
package com.solroren.lm.wmsmobile.data.model_response.chat

data class GetMemberResponse(
    val `data`: List<com.solroren.lm.wmsmobile.data.model_response.chat.DataGroupMember>,
    val message: String,
    val message_detail: String,
    val response_code: Int
)
