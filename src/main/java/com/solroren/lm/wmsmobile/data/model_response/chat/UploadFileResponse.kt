/*
 * Holds a file's name, extension, url and Double size, with a message and an integer response
 * code.
 */
package com.solroren.lm.wmsmobile.data.model_response.chat

data class UploadFileResponse(
    val extension: String,
    val file_name: String,
    val message: String,
    val response_code: Int,
    val size: Double,
    val url: String
)
