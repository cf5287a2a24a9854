/*
 * Holds a collaborator record as immutable ids, creation fields and u_name and u_image strings.
 */
package com.solroren.lm.wmsmobile.data.model_response.task

data class Collaborator(
    val account_id: Int,
    val activity_id: Int,
    val created_at: String,
    val created_by: Int,
    val id: Int,
    val u_image: String,
    val u_name: String
)
