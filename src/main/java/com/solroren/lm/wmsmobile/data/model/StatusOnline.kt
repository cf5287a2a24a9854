/*
 * Immutable status string paired with a Long timestamp; equality compares both values.
 */
package com.solroren.lm.wmsmobile.data.model

data class StatusOnline(val status: String, val timestamp: Long)
