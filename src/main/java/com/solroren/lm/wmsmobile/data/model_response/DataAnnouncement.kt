/*
 * Describes one announcement record, with its thumbnail given as image, name and URL fields, and
 * all properties declared non-null.
 */
package com.solroren.lm.wmsmobile.data.model_response

data class DataAnnouncement
(
    val created_at: String,
    val cus_id: Int,
    val department: String,
    val detail: String,
    val id: Int,
    val short_detail: String,
    val status: String,
    val thumbnail_image: String,
    val thumbnail_image_name: String,
    val thumbnail_image_url: String,
    val title: String,
    val u_name: String
)
