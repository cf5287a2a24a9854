/*
 * Holds one leave entry for a calendar: id, leave date, type and u_name.
 */
package com.solroren.lm.wmsmobile.data.model_response

data class LeaveCalendar(
    val id: Int,
    val leave_date: String,
    val type: String,
    val u_name: String
)
