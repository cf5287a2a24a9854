/*
 * Carries a customer number, ids, limit, sort field and direction, and a token; ids accepts
 * elements of any type.
 */
package com.solroren.lm.wmsmobile.data.model_payload

data class TaskGoalListPayload(
    val cus_id: Int,
    val ids: List<Any>,
    val limit: Int,
    val sort_by: String,
    val sort_direction: String,
    val token: String
)
