/*
 * Immutable response model of allowance totals, split into domestic and international figures for
 * days and nights, each rate paired with its own currency string plus a default currency.
 */
package com.solroren.lm.wmsmobile.data.model_response.businesstrip

/**
 * Data-class equality, hashing and copy cover all seventeen fields; counts are Int, while rates
 * and values are Float.
 */
data class TotalAllowance(
    val allowance_day: Float,
    val allowance_day_currency: String,
    val allowance_night: Float,
    val allowance_night_currency: String,
    val count_day: Int,
    val count_night: Int,
    val day_value: Float,
    val default_currency: String,
    val international_allowance_day: Float,
    val international_allowance_day_currency: String,
    val international_allowance_night: Float,
    val international_allowance_night_currency: String,
    val international_count_day: Int,
    val international_count_night: Int,
    val international_day_value: Float,
    val international_night_value: Float,
    val night_value: Float
)
