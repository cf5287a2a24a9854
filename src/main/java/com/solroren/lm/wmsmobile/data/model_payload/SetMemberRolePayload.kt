/*
 * Holds a list of integer members, a room_id and a status string; the list may be empty.
 */
package com.solroren.lm.wmsmobile.data.model_payload

data class SetMemberRolePayload(
    val members: List<Int>,
    val room_id: String,
    val status: String
)
