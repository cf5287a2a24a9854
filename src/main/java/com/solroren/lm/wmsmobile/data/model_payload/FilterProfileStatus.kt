/*
 * Pairs a match-mode string with a non-null list of string values.
 */
package com.solroren.lm.wmsmobile.data.model_payload

data class FilterProfileStatus(
    val matchMode: String,
    val value: List<String>
)
