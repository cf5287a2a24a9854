/*
 * Immutable data class; sort_by and sort_direction are unchecked free strings.
 */
package com.solroren.lm.wmsmobile.data.model_payload

data class TargetListPayload(val cus_id: Int, val goal_id: String, val ids:List<Int>, val limit: Int, val sort_by: String, val sort_direction: String , val token: String)
