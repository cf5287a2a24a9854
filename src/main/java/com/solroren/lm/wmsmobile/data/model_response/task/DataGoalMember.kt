/*
 * Holds one account's membership in a goal, linked back to it by goal_id.
 */
package com.solroren.lm.wmsmobile.data.model_response.task

data class DataGoalMember(
    val account_id: Int,
    val created_at: String,
    val created_by: Int,
    val created_by_image: String,
    val created_by_name: String,
    val goal_id: String,
    val id: String
)
