package com.solroren.lm.wmsmobile.data.model_payload

/**
 * Add Group Members Payload
 */
data class AddGroupMemberPayload(
    val members: List<Int>,
    val room_id: String,
    val status: String
)
