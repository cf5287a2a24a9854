/*
 * Holds a message together with one attached file's name, types and URLs plus author details, and
 * only expressions may be null.
 */
package com.solroren.lm.wmsmobile.data.model_response.task

data class DataWithFile(
    val activity_id: Int,
    val created_at: String,
    val created_by: Int,
    val expressions: List<DataExpression>?,
    val file_name: String,
    val file_type: String,
    val file_url: String,
    val id: Int,
    val message: String,
    val mime_type: String,
    val type: String,
    val u_image: String,
    val u_name: String,
    val url: String
)
