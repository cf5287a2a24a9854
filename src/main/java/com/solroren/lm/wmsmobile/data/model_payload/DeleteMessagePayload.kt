/*
 * Carries two string ids, message_id and room_id, that together name one message.
 */
package com.solroren.lm.wmsmobile.data.model_payload

data class DeleteMessagePayload(
    val message_id: String,
    val room_id: String
)
