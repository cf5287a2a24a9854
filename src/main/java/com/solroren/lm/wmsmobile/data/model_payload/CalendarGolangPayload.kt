/*
 * Holds a customer id and token, a year and month as strings, and an optional list of type
 * strings.
 */
package com.solroren.lm.wmsmobile.data.model_payload

data class CalendarGolangPayload(
    val token: String,
    val cus_id: Int,
    val year: String,
    val month: String,
    val type: List<String>?
)
