package com.solroren.lm.wmsmobile.data.model_payload

/**
 * Payload SetPinnedMessage
 */

data class SetPinnedMessagePayload(
    /* Message Id */
    val message_id: String,

    /* Room Id */
    val room_id: String
)
