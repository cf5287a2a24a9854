/*
 * Holds the server's reply to starting an activity, including the created id.
 */
package com.solroren.lm.wmsmobile.data.model_response.task

data class StartActivityResponse(
    val date_future: Boolean,
    val id: Int,
    val message: String,
    val message_detail: String,
    val response_code: Int
)
