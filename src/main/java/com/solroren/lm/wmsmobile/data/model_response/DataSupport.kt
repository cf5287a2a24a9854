/*
 * Immutable support-ticket record whose opening and closing values stay unparsed Strings.
 */
package com.solroren.lm.wmsmobile.data.model_response

data class DataSupport(
    val application_name: String,
    val company: String,
    val email: String,
    val issue: String,
    val name: String,
    val ticket_number: String,
    val opening: String,
    val closing: String
)
