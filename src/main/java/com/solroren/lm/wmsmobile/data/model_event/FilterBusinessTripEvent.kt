/*
 * Carries a sorting status and optional start and end date strings.
 */
package com.solroren.lm.wmsmobile.data.model_event

data class FilterBusinessTripEvent(
    val sortingStatus: String,
    val startDate: String?,
    val endDate: String?
)
