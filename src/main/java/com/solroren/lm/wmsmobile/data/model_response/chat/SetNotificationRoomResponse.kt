/*
 * Holds a list of DataUpdateTime entries, two message strings, an integer code and an untyped
 * notif.
 */
package com.solroren.lm.wmsmobile.data.model_response.chat

data class SetNotificationRoomResponse(
    val data: List<DataUpdateTime>,
    val message: String,
    val message_detail: String,
    val notif: Any,
    val response_code: Int
)
