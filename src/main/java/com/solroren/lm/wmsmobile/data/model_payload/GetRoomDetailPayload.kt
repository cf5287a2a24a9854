/*
 * Pairs a required string room_id with an account_id that may be null.
 */
package com.solroren.lm.wmsmobile.data.model_payload

data class GetRoomDetailPayload(
    val account_id: Int?,
    val room_id: String
)
