/*
 * Carries a room_id and a nullable message_id, so a message may be omitted.
 */
package com.solroren.lm.wmsmobile.data.model_payload

data class ReadLastMessagePayload(
    val room_id: String,
    val message_id: String?)
