/*
 * Immutable record tying an account and its creator's details to one goal.
 */
package com.solroren.lm.wmsmobile.data.model_response.task

data class DataGoalUser(
    val account_id: Int,
    val created_at: String,
    val created_by: Int,
    val created_by_image: String,
    val created_by_name: String,
    val goal_id: String,
    val id: String
)
