/*
 * Immutable value that pairs a token and cus_id with a date_range list of strings.
 */
package com.solroren.lm.wmsmobile.data.model_payload

data class  CalendarEventPayload(
    val token: String,
    val cus_id: Int,
    val date_range: List<String>
)
