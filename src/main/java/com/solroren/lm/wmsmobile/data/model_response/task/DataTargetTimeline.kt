/*
 * Holds one timeline entry as immutable values, and only created_at is nullable, so code reading
 * it must handle a missing timestamp.
 */
package com.solroren.lm.wmsmobile.data.model_response.task

data class DataTargetTimeline(
    val changes: String,
    val created_at: String?,
    val created_by_name: String,
    val created_by_image: String,
    val created_by: Int,
    val goal_id: String,
    val id: String,
    val note: String,
    val target_first_history: Int,
    val target_id: String,
    val target_name: String,
    val value: Double
)
