/*
 * Holds allowance settings. Domestic and international rates are kept separately for day and
 * night, and each rate is an Int amount paired with a currency string.
 */
package com.solroren.lm.wmsmobile.data.model_response.businesstrip

data class DataAllowance(
        val back_date: Int,
        val cancellable: Int,
        val cancellation_limit_day: Int,
        val cancellation_limit_from: String,
        val cus_id: Int,
        val day_currency: String,
        val day_value: Int,
        val days_allowed: String,
        val fix_back_date: Int,
        val id: Int,
        val international_day_currency: String,
        val international_day_value: Int,
        val international_night_currency: String,
        val international_night_value: Int,
        val is_allow_back_date: String,
        val night_currency: String,
        val night_value: Int
)
