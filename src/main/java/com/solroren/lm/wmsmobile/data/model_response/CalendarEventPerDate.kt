/*
 * Groups a list of DataCalendarEvent under one date string, with both fields declared as mutable
 * var.
 */
package com.solroren.lm.wmsmobile.data.model_response

data class CalendarEventPerDate(
    var date: String,
    var event: List<DataCalendarEvent>
)
