/*
 * Holds one claim category as Gson reads it from JSON, with each property bound to its JSON key
 * through SerializedName, so a Kotlin property can be renamed freely but editing an annotation
 * string changes which key fills it. Its limits come in five parallel groups: annual, daily,
 * monthly, per-request and weekly.
 */
package com.solroren.lm.wmsmobile.data.model_response.claim

import com.google.gson.annotations.SerializedName

/**
 * Each limit group pairs a String flag, a currency String and a Double amount; because the flags
 * are Strings, reading them as yes or no means comparing text. Every property except additional is
 * var, and additional holds the nested DataAdditional entries.
 */
data class DataClaimCategory(
    @SerializedName("claim_category")
    var claimCategoryName: String, //string

    @SerializedName("claim_code")
    var claimCode: String, //string

    @SerializedName("id")
    var claimCategoryId: Int, //int

    @SerializedName("is_annually_limit")
    var isAnnuallyLimit: String, //string

    @SerializedName("annually_currency")
    var annuallyCurrency: String, //string

    @SerializedName("annually_limit")
    var annuallyLimitTotal: Double,

    @SerializedName("is_daily_limit")
    var isDailyLimit: String, //string

    @SerializedName("daily_currency")
    var dailyCurrency: String, //string

    @SerializedName("daily_limit")
    var dailyLimitTotal: Double,

    @SerializedName("is_monthly_limit")
    var isMonthlyLimit: String, //string

    @SerializedName("monthly_currency")
    var monthlyCurrency: String, //string

    @SerializedName("monthly_limit")
    var monthlyLimitTotal: Double,

    @SerializedName("is_request_limit")
    var isRequestLimit: String, //string

    @SerializedName("request_currency")
    var requestCurrency: String, //string

    @SerializedName("request_limit")
    var requestLimitTotal: Double,

    @SerializedName("is_weekly_limit")
    var isWeeklyLimit: String, //string

    @SerializedName("weekly_currency")
    var weeklyCurrency: String, //string

    @SerializedName("weekly_limit")
    var weeklyLimitTotal: Double,

    @SerializedName("with_additional_data")
    var withAdditional: String, //string

    @SerializedName("additional")
    val additional: List<DataAdditional>
)
