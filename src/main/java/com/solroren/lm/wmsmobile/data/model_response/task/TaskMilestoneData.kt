/*
 * Holds four integer milestone figures named average, top, month and year, with no constraints
 * between them.
 */
package com.solroren.lm.wmsmobile.data.model_response.task

data class TaskMilestoneData(
    val average: Int,
    val month: Int,
    val top: Int,
    val year: Int
)
