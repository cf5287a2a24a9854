/*
 * Carries a customer number, string id, token and a free-form type string; none may be null.
 */
package com.solroren.lm.wmsmobile.data.model_payload

data class TaskGoalUserPayload(
    val cus_id: Int,
    val id: String,
    val token: String,
    val type: String
)
