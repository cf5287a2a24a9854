/*
 * Carries sorting status, leave type names and optional start and end dates.
 */
package com.solroren.lm.wmsmobile.data.model_event

data class FilterLeaveEvent(
    val sortingStatus: String,
    val leaveTypeNames: ArrayList<String>,
    val startDate: String?,
    val endDate: String?
)
