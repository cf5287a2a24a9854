/*
 * Holds one member of a task with the member's account details and a chat count.
 */
package com.solroren.lm.wmsmobile.data.model_response.task

data class MemberDetail(
    val account_id: Int,
    val count_chat: Int,
    val created_at: String,
    val created_by: Int,
    val id: Int,
    val task_id: Int,
    val type: String,
    val u_email: String,
    val u_image: String,
    val u_name: String,
    val u_nip: String
)
