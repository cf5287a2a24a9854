/*
 * Bundles DataCalendar, LeaveCalendar and BirthdayCalendar lists with a message and a
 * response_code, and unlike the other calendar responses has no err field.
 */
package com.solroren.lm.wmsmobile.data.model_response

data class CalendarResponse(
    val data: List<DataCalendar>,
    val leave: List<LeaveCalendar>,
    val birthday: List<BirthdayCalendar>,
    val message: String,
    val response_code: Int
)
