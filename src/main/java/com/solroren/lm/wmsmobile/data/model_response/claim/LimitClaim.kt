/*
 * Claim limits for one user, read by Gson into fields named exactly as their JSON keys.
 */
package com.solroren.lm.wmsmobile.data.model_response.claim

import com.google.gson.annotations.SerializedName

/**
 * Each Int amount comes with its own currency string. The pairs are the day and night business
 * trip allowances, the cash advance budget and the monthly expenses claim limit. The u_name field
 * stands alone without a currency.
 */
data class LimitClaim(
	@SerializedName("business_trip_allowance_day")
	val business_trip_allowance_day: Int,
	@SerializedName("business_trip_allowance_day_currency")
	val business_trip_allowance_day_currency: String,
	@SerializedName("business_trip_allowance_night")
	val business_trip_allowance_night: Int,
	@SerializedName("business_trip_allowance_night_currency")
	val business_trip_allowance_night_currency: String,
	@SerializedName("cash_advance_budget")
	val cash_advance_budget: Int,
	@SerializedName("cash_advance_budget_currency")
	val cash_advance_budget_currency: String,
	@SerializedName("monthly_expenses_claim_limit")
	val monthly_expenses_claim_limit: Int,
	@SerializedName("monthly_expenses_claim_limit_currency")
	val monthly_expenses_claim_limit_currency: String,
	@SerializedName("u_name")
	val u_name: String
)
