package com.solroren.lm.wmsmobile.data.model_response.task

/**
 * task-management/upload and upload-update; file_name is the stored cover image.
 */
data class UploadImageProjectResponse(
    val file_name: String,
    val message: String,
    val response_code: Int
)
