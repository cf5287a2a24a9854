/*
 * Immutable id and order pair, the same shape as DataActivityPayload.
 */
package com.solroren.lm.wmsmobile.data.model_payload

data class DataColumn(
    val id: Int,
    val order: Int
)
