/*
 * Holds one calendar event; title and date may be null, eventType never.
 */
package com.solroren.lm.wmsmobile.data.model_response

data class EventCalendar(
    val title: String?,
    val date: String?,
    val eventType: Int
)
