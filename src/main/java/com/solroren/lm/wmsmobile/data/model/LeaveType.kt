/*
 * Describes one leave type; its limits are held as strings, and the attachment requirement may be
 * null.
 */
package com.solroren.lm.wmsmobile.data.model

data class LeaveType(
    val id: String,
    val type: String,
    val max_day: String,
    val date_request_limit: String,
    val required_attachment: String?,
)
