/*
 * Pairs a current-month count with last month's count and a percentage.
 */
package com.solroren.lm.wmsmobile.data.model_response.task

data class TaskComparisonData(
    val current_month: Int,
    val last_month: Int,
    val percentage: Double
)
