/*
 * Pairs a column title with an integer total; TaskWorkloadData keeps a list of these.
 */
package com.solroren.lm.wmsmobile.data.model_response.task

data class TaskWorkloadColumn(
    val title: String,
    val total: Int
)
