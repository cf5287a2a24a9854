/*
 * Holds one calendar entry with its date kept as a string.
 */
package com.solroren.lm.wmsmobile.data.model_response

data class DataCalendar(
    val event_date: String,
    val event_name: String,
    val event_leave_name: String,
    val event_type: Int,
    val event_color: Int
)
