/*
 * Bundles one announcement's data, its access entries and attachments, with the response message
 * and code.
 */
package com.solroren.lm.wmsmobile.data.model_response

data class AnnouncementDetailResponse(
    val data: DataAnnouncementDetail,
    val access: List<AccessAnnouncement>,
    val attachment: List<AttachmentAnnouncement>,
    val message: String,
    val response_code: Int
)
