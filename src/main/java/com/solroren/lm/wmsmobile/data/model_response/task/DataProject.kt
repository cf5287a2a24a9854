/*
 * Carries one project's details, its members and its task counters as values.
 */
package com.solroren.lm.wmsmobile.data.model_response.task

/**
 * isSelected is the only mutable property, and because it sits in the primary constructor,
 * changing it changes equals and hashCode, while column stays untyped and due_date may be null.
 */
data class DataProject(
    val column: Any?,
    val created_at: String,
    val created_by: Int,
    val created_by_name: String,
    val cus_id: Int,
    val color: String,
    val description: String,
    val id: Int,
    val image: String,
    val image_name: String,
    val privacy: String,
    val title: String,
    val total_member: Int,
    val favorite: Int,
    val members: List<DetailMember>,

    val completed_total: Int,
    val incompleted_total: Int,
    val overdue_total: Int,

    val task_total: Int,

    var isSelected: Boolean,
    val due_date: String?
)
