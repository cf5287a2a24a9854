/*
 * Links an account to a target, plus the creator's id, name and image.
 */
package com.solroren.lm.wmsmobile.data.model_response.task

data class DataTargetMember(
    val account_id: Int,
    val created_by: Int,
    val created_by_image: String,
    val created_by_name: String,
    val id: String,
    val target_id: String
)
