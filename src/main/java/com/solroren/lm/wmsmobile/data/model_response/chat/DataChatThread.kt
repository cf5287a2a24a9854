/*
 * Holds one chat thread summary: its message, an attached file's url and size, the member details
 * and a comment count.
 */
package com.solroren.lm.wmsmobile.data.model_response.chat

import com.solroren.lm.wmsmobile.data.model_response.task.DetailMember

data class DataChatThread(
    val id: Int,
    val photo: String,
    val title: String,
    val date: String,
    val room_name: String,
    val message: String,
    val url: String,
    val file_size: String,
    val members: List<DetailMember>,
    val total_comment: Int
)
