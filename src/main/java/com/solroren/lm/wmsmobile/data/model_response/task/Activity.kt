/*
 * Holds one activity record as immutable values, with dates kept as plain strings and child
 * activities, collaborators and tags carried as lists.
 */
package com.solroren.lm.wmsmobile.data.model_response.task

/**
 * Activities nest through childs; childs, collaborators and parent_id may be null, but tags may
 * not.
 */
data class Activity(
    val assignee: Int,
    val assignee_name: String,
    val assignee_photo: String,
    val created_at: String,
    val column_id: Int,
    val complete: String,
    val complete_date: String,
    val code: String,
    val description: String,
    val due_date: String,
    val id: Int,
    val order: Int,
    val priority: Int,
    val title: String,
    val total_comment: Int,
    val total_file: Int,
    val start_date:String,
    val childs: List<Activity>?,
    val collaborators: List<Collaborator>?,
    val parent_id: Int?,
    val tags: List<Tag>,
    val project_id:Int,
    val project_name:String
)
