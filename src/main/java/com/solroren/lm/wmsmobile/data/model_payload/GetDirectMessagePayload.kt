/*
 * Identifies a direct message by its message id and room id.
 */
package com.solroren.lm.wmsmobile.data.model_payload

data class GetDirectMessagePayload(
    val message_id: String,
    val room_id: String
)
