/*
 * Holds one calendar event; here event_type is a String, not an Int.
 */
package com.solroren.lm.wmsmobile.data.model_response

data class DataCalendarEvent(
        val event_type: String,
        val event_type_name: String,

        val event_name: String,
        val event_date: String
)
