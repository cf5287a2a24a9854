/*
 * Carries only a sorting status, with no date range or type list.
 */
package com.solroren.lm.wmsmobile.data.model_event

data class FilterOvertimeEvent(
    val sortingStatus: String
)
