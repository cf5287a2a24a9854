/*
 * Wraps one ot_date string, stored as given without parsing or validation.
 */
package com.solroren.lm.wmsmobile.data.model_payload

data class ItemOTDate(
        val ot_date: String
)
