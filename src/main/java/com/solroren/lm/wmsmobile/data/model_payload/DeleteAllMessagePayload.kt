/*
 * Wraps a single room id, kept as a string, for one request.
 */
package com.solroren.lm.wmsmobile.data.model_payload

data class DeleteAllMessagePayload(
    val room_id: String
)
