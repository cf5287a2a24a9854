/*
 * Carries a token and integer ids for one file deletion, where only project_id may be null.
 */
package com.solroren.lm.wmsmobile.data.model_payload

data class DeleteActivityFile(
    val token: String,
    val cus_id: Int,
    val file_id: Int,
    val activity_id: Int,
    val project_id: Int?
)
