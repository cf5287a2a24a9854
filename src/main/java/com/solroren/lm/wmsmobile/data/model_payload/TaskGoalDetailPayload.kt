/*
 * Carries a customer number, a string id and a token as one immutable value.
 */
package com.solroren.lm.wmsmobile.data.model_payload

data class TaskGoalDetailPayload(val cus_id: Int,  val id: String, val token: String)
