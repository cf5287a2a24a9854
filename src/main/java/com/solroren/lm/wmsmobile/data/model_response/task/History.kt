/*
 * Holds one history entry of an activity, with who made it and when.
 */
package com.solroren.lm.wmsmobile.data.model_response.task

data class History(
    val activity_id: Int,
    val before: String,
    val created_at: String,
    val created_by: Int,
    val id: Int,
    val message: String,
    val u_image: String,
    val u_name: String
)
