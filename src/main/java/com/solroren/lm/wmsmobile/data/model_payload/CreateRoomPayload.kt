/*
 * Immutable body for creating a room: members, to and type are nullable, and the rest are
 * required.
 */
package com.solroren.lm.wmsmobile.data.model_payload

data class CreateRoomPayload(
    val cus_id: Int,
    val description: String,
    val image_url: String,
    val members: List<Int>?,
    val title: String,
    val to: Int?,
    val type: String?
)
