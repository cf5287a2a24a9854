/*
 * A minimal immutable file reference holding integer ids, a file name and its URL.
 */
package com.solroren.lm.wmsmobile.data.model_response.task

data class Files(
    val activity_id: Int,
    val file_name: String,
    val id: Int,
    val url: String
)
