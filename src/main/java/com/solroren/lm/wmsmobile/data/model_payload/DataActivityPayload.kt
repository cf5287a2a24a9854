/*
 * Immutable id and order pair, used for activities entries.
 */
package com.solroren.lm.wmsmobile.data.model_payload

data class DataActivityPayload(
    val id: Int,
    val order: Int
)
