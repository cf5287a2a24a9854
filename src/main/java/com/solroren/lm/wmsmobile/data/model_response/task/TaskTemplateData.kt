/*
 * Holds an integer id and a position, with UpdatedAt kept as a plain string, not a parsed date.
 */
package com.solroren.lm.wmsmobile.data.model_response.task

data class TaskTemplateData(
    val UpdatedAt: String,
    val id: Int,
    val position: String
)
