/*
 * Pairs a column id with an update time string, both read-only.
 */
package com.solroren.lm.wmsmobile.data.model_response.task

data class ColumnLog(
    val column_id: Int,
    val updated_at: String
)
