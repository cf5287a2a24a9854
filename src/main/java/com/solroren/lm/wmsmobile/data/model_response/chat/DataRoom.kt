/*
 * Holds the values describing one chat room, such as members, unread and total counts, timestamps
 * kept as plain strings, and nested DataMessage, DataWallpaperUrl and DataMemberList values. As a
 * data class, it gets equals, hashCode, copy and toString from its constructor properties.
 */
package com.solroren.lm.wmsmobile.data.model_response.chat

/**
 * Every property is read-only except last_message, which can be reassigned on an existing
 * instance. Doing so changes its equals and hashCode results. Only last_message and wallpaper_url
 * are nullable, so readers must handle null there.
 */
data class DataRoom(val cus_id: Int,
                    val description: String,
                    val favorites: List<Int>,
                    val id: String,
                    val image_url: String,
                    val is_favorite: Boolean,
                    val allow_notification: Boolean,
                    var last_message: DataMessage?,
                    val members: List<Int>,
                    val opposite_id: String,
                    val title: String,
                    val type: String,
                    val account_id: Int,
                    val updated_at: String,
                    val count_unread: Int,
                    val wallpaper_url: DataWallpaperUrl?,
                    val file_total: Int,
                    val member_total: Int,
                    val pin_total: Int,
                    val position: String,
                    val submission_total: Int,
                    val thread_total: Int,
                    val my_status: String,
                    val created_at: String,
                    val created_by: Int,
                    val created_by_name: String,
                    val last_message_updated_at: String,
                    val member_list: List<DataMemberList>,
                    val project_id: Int,
                    val customer: String
)
