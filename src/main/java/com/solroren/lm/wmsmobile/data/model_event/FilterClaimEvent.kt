/*
 * Holds a non-null sorting status with nullable start and end dates.
 */
package com.solroren.lm.wmsmobile.data.model_event

data class FilterClaimEvent(
    val sortingStatus: String,
    val startDate: String?,
    val endDate: String?
)
