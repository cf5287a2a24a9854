/*
 * Holds one account's ownership of a goal; its fields match DataGoalMember one for one.
 */
package com.solroren.lm.wmsmobile.data.model_response.task

data class DataGoalOwner(
    val account_id: Int,
    val created_at: String,
    val created_by: Int,
    val created_by_image: String,
    val created_by_name: String,
    val goal_id: String,
    val id: String
)
