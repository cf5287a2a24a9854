/*
 * Holds one project detail with total, complete, incomplete and overdue counts, plus a user name,
 * image and background string.
 */
package com.solroren.lm.wmsmobile.data.model_response.task

data class GetProjectDetailResponse(
    val `data`: DataDetail,
    val message: String,
    val message_detail: String,
    val response_code: Int,
    val total_all: Int,
    val total_complete: Int,
    val total_incomplete: Int,
    val total_overdue: Int,
    val user_background: String,
    val user_image: String,
    val user_name: String
)
