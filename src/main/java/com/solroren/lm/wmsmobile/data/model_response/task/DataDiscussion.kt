/*
 * Models one task discussion entry as a data class with read-only properties.
 */
package com.solroren.lm.wmsmobile.data.model_response.task

/**
 * Entries can nest to any depth, because child holds further DataDiscussion values of this same
 * type.
 */
data class DataDiscussion(
    val child: List<DataDiscussion>,
    val created_at: String,
    val created_by: Int,
    val id: Int,
    val message: String,
    val parent_id: Int,
    val pinned: String,
    val pinned_at: String,
    val task_id: Int,
    val u_image: String,
    val u_name: String,
    val url: String,
    val filename: String
)
