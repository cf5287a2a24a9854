/*
 * Carries a message plus token, cus_id, activity_id and project_id, all non-null.
 */
package com.solroren.lm.wmsmobile.data.model_payload

data class AddCommentPayload(
    val token: String,
    val cus_id: Int,
    val activity_id: Int,
    val message: String,
    val project_id: Int
)
