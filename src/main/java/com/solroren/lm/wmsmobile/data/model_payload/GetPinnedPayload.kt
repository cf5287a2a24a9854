/*
 * Carries paging and search text, plus a room id and a response flag that may each be null.
 */
package com.solroren.lm.wmsmobile.data.model_payload

data class GetPinnedPayload(
    val cus_id: Int,
    val limit: Int,
    val offset: Int,
    val search: String,
    val room_id:String?,
    val message_response: Int?
)
