/*
 * Carries sorting status, an excTypeIds list and optional start and end dates.
 */
package com.solroren.lm.wmsmobile.data.model_event

data class FilterExceptionalEvent(
    val sortingStatus: String,
    val excTypeIds: ArrayList<Int>,
    val startDate: String?,
    val endDate: String?
)
