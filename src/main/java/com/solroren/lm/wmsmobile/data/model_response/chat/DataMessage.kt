/*
 * A chat message record that can nest other messages through refer_message, forwarded_message and
 * threads, so one value can carry a reply target, a forwarded original and a thread of replies.
 * The var fields, such as pinned, status, select_mode and selected, can be changed after the
 * message is built.
 */
package com.solroren.lm.wmsmobile.data.model_response.chat

import com.solroren.lm.wmsmobile.data.model_payload.MessageMedia
import com.solroren.lm.wmsmobile.data.model_payload.MessageModule
import java.io.Serializable

/**
 * As a Serializable class, every nested value must also be Serializable, including the
 * MessageMedia, MessageModule, ThreadFollowersData and MentionData objects and whatever sits in
 * the Any? fields. Otherwise writing the message fails at runtime. Since equals and hashCode cover
 * every constructor property, toggling select_mode or selected changes equality.
 */
data class DataMessage(
        val created_at: String?,
        val created_by: Any?,
        val cus_id:Any?,
        val forwarded_message_uuid : String?,
        val from: Any?,
        val id: String?,
        val is_parent: Int?,
        val message: String?,  //字串訊息
        val message_id: String?,
        val parent_id: String?,
        var pinned: String?,
        val pinned_date: String?,
        val refer_id: String?,
        var refer_message: DataMessage?,
        val room_id: String?,
        var status: String?,
        val status_referal_account_id: Any?,
        val to: Int?,
        val updated_at: String?,
        val updated_by: Any?,
        val UpdateTime : String?,
        var select_mode: Boolean,
        var selected: Boolean,
        val image_url: String,
        val name: String,
        var document: MessageMedia?,
        var media: MessageMedia?,
        val link: List<String>?,
        var modules: List<MessageModule>?,
        var refer_name_temp: String?,
        var refer_message_temp: String?,
        var room_name: String?,
        var forwarded_message : DataMessage?,
        val forwarded_message_room_id : String,
        val last_message_id: String,
        val link_address: String?,
        val type: String,
        val thread: String?,
        val thread_count: Int?,
        val thread_followers: List<Int>?,
        val thread_followers_data: List<ThreadFollowersData>?,
        var threads: List<DataMessage>?,
        var is_self: String,
        val mention_ids: List<Int>?,
        val mention_data: List<MentionData>?,
) : Serializable
