/*
 * Carries today's completion counts, dates and messages for the user and for others, plus tasks
 * created today.
 */
package com.solroren.lm.wmsmobile.data.model_response.task

data class DataCompleteMessage(
    val created_task_today: Int,
    val other_complete_date: String,
    val other_complete_today: Int,
    val other_message: String,
    val self_complete_date: String,
    val self_complete_today: Int,
    val self_message: String
)
