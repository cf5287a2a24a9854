/*
 * Wraps a DataCalendarEvent list with a message, a response_code and an err typed as Any.
 */
package com.solroren.lm.wmsmobile.data.model_response

data class CalendarEventResponse(
    val data: List<DataCalendarEvent>,
    val err: Any,
    val message: String,
    val response_code: Int
)
