package com.solroren.lm.wmsmobile.data.model_event

/*
    Data Class STORE FILTER with SORTING STATUS
 */
data class FilterVisitEvent(
        val sortingStatus: String
)
