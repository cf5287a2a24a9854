/*
 * Holds one optional FilterStartDate under the property name start_date.
 */
package com.solroren.lm.wmsmobile.data.model_payload

data class FilterVisit(
    val start_date:FilterStartDate?
)
