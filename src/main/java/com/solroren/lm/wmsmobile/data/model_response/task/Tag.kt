/*
 * Describes one task tag and its colour; isSelected is the only mutable field and defaults to
 * false.
 */
package com.solroren.lm.wmsmobile.data.model_response.task

data class Tag(
    val tag: String,
    val color: String,
    val created_at: String?,
    val created_by: Int?,
    val id: Int?,
    val task_id: Int?,
    var isSelected : Boolean = false
)
