/*
 * Holds the same four fields as TargetDetailPayload, in identical order.
 */
package com.solroren.lm.wmsmobile.data.model_payload

data class TargetTaskPayload(val cus_id: Int, val goal_id: String, val target_id: String, val token: String)
