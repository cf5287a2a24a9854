/*
 * Immutable value holder with six required int or string fields and six nullable ones, including
 * the document, media, link, module and mention lists.
 */
package com.solroren.lm.wmsmobile.data.model_payload

data class CreateMessagePayload(
    val cus_id: Int,
    val forwarded_message_uuid: String,
    val message: String,
    val parent_id: String,
    val refer_id: String,
    val room_id: String,
    val document: MessageMedia?,
    val media: MessageMedia?,
    val link: List<String>?,
    val modules: List<MessageModule>?,
    val forwarded_message_room_id:String?,
    val mention_ids: List<Int>?
)
