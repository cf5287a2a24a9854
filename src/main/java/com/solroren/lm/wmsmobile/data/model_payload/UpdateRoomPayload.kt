/*
 * Eight required room-update values; id and opposite_id are Strings, while cus_id is an Int.
 */
package com.solroren.lm.wmsmobile.data.model_payload

data class UpdateRoomPayload(
    val cus_id : Int,
    val description: String,
    val id: String,
    val image_url: String,
    val opposite_id: String,
    val title: String,
    val type: String,
    val type_update: String,
)
