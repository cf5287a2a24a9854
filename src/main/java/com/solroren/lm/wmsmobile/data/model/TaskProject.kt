/*
 * Holds a project's descriptive fields, creation info, favorite value and task counts, plus
 * optional member details and due date.
 */
package com.solroren.lm.wmsmobile.data.model

import com.solroren.lm.wmsmobile.data.model_response.task.DetailMember

/**
 * Every field is read-only, and only members and dueDate may be null.
 */
data class TaskProject(
    val projectId: Int,
    val projectName: String,
    val totalMember: Int,
    val projectType: String,
    val projectImage: String,
    val projectImageName: String,
    val projectDesc: String,
    val projectColor: String,
    val favorite: Int,
    val createdDate: String,
    val createdBy: String,
    val completedTotal: Int,
    val incompletedTotal: Int,
    val overdueTotal: Int,
    val taskTotal: Int,
    val members: List<DetailMember>?,
    val dueDate: String?

)
