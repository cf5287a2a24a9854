/*
 * Holds one announcement as immutable values; being a data class, it derives equals, hashCode,
 * copy and toString from all eleven fields.
 */
package com.solroren.lm.wmsmobile.data.model_response

data class DataAnnouncementDetail(
        val created_at: String,
        val cus_id: Int,
        val department: String,
        val detail: String,
        val id: Int,
        val status: String,
        val thumbnail_image: String,
        val thumbnail_image_name: String,
        val thumbnail_image_url: String,
        val title: String,
        val u_name: String
)
