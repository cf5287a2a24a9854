/*
 * Immutable value holder of twelve non-null String fields describing an email's headers, people,
 * dates and status.
 */
package com.solroren.lm.wmsmobile.data.model_response.exceptional

/**
 * Data class equality and copy() cover all twelve properties.
 */
data class DataEmail(
    val application_name: String,
    val email_header: String,
    val name: String,
    val wms_url: String,
    val additional_row: String,
    val by: String,
    val color: String,
    val end_date: String,
    val leave_type: String,
    val requester: String,
    val start_date: String,
    val status: String
)
