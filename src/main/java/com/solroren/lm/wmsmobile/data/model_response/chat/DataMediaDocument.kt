/*
 * Holds one media or document record as immutable values, with no logic of its own.
 */
package com.solroren.lm.wmsmobile.data.model_response.chat

/**
 * Only from and to accept null; every other field must be given.
 */
data class DataMediaDocument(
    val created_at: String,
    val extension: String,
    val file_name: String,
    val id: String,
    val message: String,
    val message_id: String,
    val url: String,
    val created_by: Int,
    val file_size: Double,
    val name: String,
    val room_id: String,
    val room_name: String,
    val from: Int?,
    val to: Int?,
    val parent_id: String,
    val is_gdrive: Int
)
