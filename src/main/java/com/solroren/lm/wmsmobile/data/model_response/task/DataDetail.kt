/*
 * Describes a task's full detail: its columns, member list, privacy, colour, image and creator.
 */
package com.solroren.lm.wmsmobile.data.model_response.task

/**
 * Only due_date is nullable, so it is the one field that can hold no value.
 */
data class DataDetail(
    val column: List<Column>,
    val color: String,
    val created_at: String,
    val created_by: Int,
    val created_by_name: String,
    val cus_id: Int,
    val description: String,
    val id: Int,
    val image: String,
    val image_name: String,
    val privacy: String,
    val title: String,
    val total_member: Int,
    val members: List<DetailMember>,
    val due_date: String?
)
