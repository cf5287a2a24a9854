package com.solroren.lm.wmsmobile.data.model_response.task

import com.solroren.lm.wmsmobile.data.model_response.exceptional.EmailPayload
import com.solroren.lm.wmsmobile.data.model_response.exceptional.NotifPayload

/**
 * task-management/upload-discussion-file; email and notif may be null.
 */
data class UploadFileDiscussionResponse(
    val message: String,
    val response_code: Int,
    val email: List<EmailPayload>?,
    val notif: List<NotifPayload>?
)
