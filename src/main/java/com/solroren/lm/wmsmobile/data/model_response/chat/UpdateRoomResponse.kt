/*
 * Holds a nullable DataRoom, so callers must handle a missing data value, plus message strings and
 * a code.
 */
package com.solroren.lm.wmsmobile.data.model_response.chat

data class UpdateRoomResponse(
    val data: DataRoom?,
    val message: String,
    val message_detail: String,
    val response_code: Int
)
