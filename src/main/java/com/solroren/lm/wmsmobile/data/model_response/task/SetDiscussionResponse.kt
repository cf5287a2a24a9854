/*
 * Carries the result of setting a discussion.
 */
package com.solroren.lm.wmsmobile.data.model_response.task

import com.solroren.lm.wmsmobile.data.model_response.exceptional.NotifPayload

/**
 * notif and firebase_data may be null, and firebase_data has no fixed type.
 */
data class SetDiscussionResponse(
    val id: Int,
    val message: String,
    val response_code: Int,
    val notif: List<NotifPayload>?,
    val firebase_data: Any?
)
