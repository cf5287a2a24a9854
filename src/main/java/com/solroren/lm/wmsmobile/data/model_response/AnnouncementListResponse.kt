/*
 * Wraps a list of announcements with message, code and a totalRecords count.
 */
package com.solroren.lm.wmsmobile.data.model_response

data class AnnouncementListResponse(
    val data: List<DataAnnouncement>,
    val message: String,
    val response_code: Int,
    val totalRecords: Int
)
