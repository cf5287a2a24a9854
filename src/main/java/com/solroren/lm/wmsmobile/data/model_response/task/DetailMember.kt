/*
 * Links an account to a task through integer ids, alongside the member's display name and image.
 */
package com.solroren.lm.wmsmobile.data.model_response.task

data class DetailMember(
    val account_id: Int,
    val background_image: Int,
    val created_at: String,
    val created_by: Int,
    val id: Int,
    val task_id: Int,
    val type: String,
    val u_image: String,
    val u_name: String
)
