/*
 * Holds one goal from a task response, bundling its DataGoalMember and DataGoalOwner lists with
 * progress, target and activity counts.
 */
package com.solroren.lm.wmsmobile.data.model_response.task

/**
 * Only start_date and end_date may be null; every other field is required.
 */
data class DataGoalList(
    val color: String,
    val created_at: String,
    val created_by: Int,
    val created_by_image: String,
    val created_by_name: String,
    val cus_id: Int,
    val description: String,
    val end_date: String?,
    val id: String,
    val members: List<DataGoalMember>,
    val owners: List<DataGoalOwner>,
    val progress: Double,
    val start_date: String?,
    val title: String,
    val type: String,
    val total_target:Int,
    val total_complete_target:Int,
    val total_activities:Int


)
