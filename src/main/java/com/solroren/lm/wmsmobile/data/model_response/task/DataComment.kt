/*
 * Holds one comment on an activity, with its author's name and image, a parent id and attached
 * expressions.
 */
package com.solroren.lm.wmsmobile.data.model_response.task

data class DataComment(
    val activity_id: Int,
    val created_at: String,
    val created_by: Int,
    val expressions: List<DataExpression>,
    val id: Int,
    val message: String,
    val parent_id: Int,
    val u_image: String,
    val u_name: String,
    val updated_at: String,
    val updated_by: Int
)
