/*
 * Models one file record tied to a task, with read-only properties.
 */
package com.solroren.lm.wmsmobile.data.model_response.task

/**
 * Unlike DataDiscussion, this type has no child list, so instances cannot nest.
 */
data class DataDiscussionFile(
        val created_at: String,
        val created_by: Int,
        val cus_id: Int,
        val file_name: String,
        val id: Int,
        val task_id: Int,
        val u_image: String,
        val u_name: String,
        val url: String
    )
