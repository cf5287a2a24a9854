/*
 * Immutable wrapper holding a single room_id string and no other fields.
 */
package com.solroren.lm.wmsmobile.data.model_payload

data class GetMemberPayload(
    val room_id:String
)
