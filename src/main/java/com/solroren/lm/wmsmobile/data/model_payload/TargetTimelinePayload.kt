/*
 * Holds a customer number, goal id, integer ids, limit, sort field and direction, and a token as
 * one value.
 */
package com.solroren.lm.wmsmobile.data.model_payload

data class TargetTimelinePayload(
    val cus_id: Int,
    val goal_id: String,
    val ids: List<Int>,
    val limit: Int,
    val sort_by: String,
    val sort_direction: String,
    val token: String
)
