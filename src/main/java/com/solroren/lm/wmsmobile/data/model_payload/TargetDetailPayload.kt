/*
 * Immutable data class carrying cus_id, goal_id, target_id and token together.
 */
package com.solroren.lm.wmsmobile.data.model_payload

data class TargetDetailPayload(val cus_id: Int, val goal_id: String, val target_id: String, val token: String)
