/*
 * Holds one DataUpdateTime, two message strings, an integer response code and an untyped notif
 * value.
 */
package com.solroren.lm.wmsmobile.data.model_response.chat

data class SetMemberRoleResponse(
    val data: DataUpdateTime,
    val message: String,
    val message_detail: String,
    val response_code: Int,
    val notif: Any
)
