/*
 * Wraps a DataCompleteMessage payload with a message text and numeric response code.
 */
package com.solroren.lm.wmsmobile.data.model_response.task

data class CompleteMessageResponse(
    val data: DataCompleteMessage,
    val message: String,
    val response_code: Int
)
