/*
 * Bundles a list of ActivitySubtask entries with cus_id, parent_id and token.
 */
package com.solroren.lm.wmsmobile.data.model_payload

data class MoveSubtaskPayload(
    val activities: List<ActivitySubtask>,
    val cus_id: Int,
    val parent_id: Int,
    val token: String
)
