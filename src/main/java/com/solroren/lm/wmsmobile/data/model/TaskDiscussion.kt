/*
 * Holds one discussion message on a task, with its author, pin fields and attached file; child
 * holds nested DataDiscussion entries and may be null.
 */
package com.solroren.lm.wmsmobile.data.model

import com.solroren.lm.wmsmobile.data.model_response.task.DataDiscussion

data class TaskDiscussion(
    var id: Int,
    var u_id: Int,
    var u_name: String,
    var u_image: String,
    var created_at: String,
    var message: String,
    var child: List<DataDiscussion>?,
    val parent_id: Int,
    val pinned: String,
    val pinned_at: String,
    val task_id: Int,
    var url: String,
    var file_name: String,
    var type: String
)
