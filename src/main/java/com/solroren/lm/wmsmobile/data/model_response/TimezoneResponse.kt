/*
 * Holds a timezone name, its id and an integer raw_offset, alongside a message, a message detail
 * and a response code.
 */
package com.solroren.lm.wmsmobile.data.model_response

data class TimezoneResponse(
    val message: String,
    val raw_offset: Int,
    val response_code: Int,
    val timezone: String,
    val timezone_id: String,
    val message_detail: String
)
