/*
 * Wraps a DataCalendarGolang list with a message, a response_code and an err typed as Any.
 */
package com.solroren.lm.wmsmobile.data.model_response

data class CalendarGolangResponse(
    val data: List<DataCalendarGolang>,
    val err: Any,
    val message: String,
    val response_code: Int
)
