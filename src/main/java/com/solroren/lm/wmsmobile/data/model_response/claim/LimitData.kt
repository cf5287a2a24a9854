/*
 * Claim limit figures as Doubles: current, default and this month's claimed total.
 */
package com.solroren.lm.wmsmobile.data.model_response.claim

import com.google.gson.annotations.SerializedName

/**
 * limit_claim is typed Any, so Gson fills it with a generic map, list or primitive matching the
 * JSON.
 */
data class LimitData(
	@SerializedName("current_claim_limit")
	val current_claim_limit: Double,
	@SerializedName("current_month_claim")
	val current_month_claim: Double,
	@SerializedName("default_claim_limit")
	val default_claim_limit: Double,
	@SerializedName("default_currency")
	val default_currency: String,
	@SerializedName("limit_claim")
	val limit_claim: Any
)
