/*
 * Holds a list of DataTargetTimeline entries with a message, message detail and response code.
 */
package com.solroren.lm.wmsmobile.data.model_response.task

data class TargetTimelineResponse(
    val data: List<DataTargetTimeline>,
    val message: String,
    val message_detail: String,
    val response_code: Int
)
