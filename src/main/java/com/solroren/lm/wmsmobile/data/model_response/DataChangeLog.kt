/*
 * Wraps a list of DataVersion entries with a separate totalRecords count.
 */
package com.solroren.lm.wmsmobile.data.model_response

data class DataChangeLog(
    val totalRecords: Int,
    val versions: List<DataVersion>
)
