/*
 * Pairs a room_id and search text with limit and offset integers.
 */
package com.solroren.lm.wmsmobile.data.model_payload

data class SearchMessagePayload(
    val limit: Int,
    val offset: Int,
    val room_id: String,
    val search: String)
