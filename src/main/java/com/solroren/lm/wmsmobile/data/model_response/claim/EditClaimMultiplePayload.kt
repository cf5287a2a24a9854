/*
 * Gson body for editing a claim that holds several claim items, with snake_case JSON keys.
 */
package com.solroren.lm.wmsmobile.data.model_response.claim

import com.google.gson.annotations.SerializedName

/**
 * Only claimId and isRevise are var, so just those two can be reassigned after construction.
 */
data class EditClaimMultiplePayload(
	@SerializedName("app_name")
	val appName: String,
	@SerializedName("claim_detail")
	val claimDetail: ArrayList<ClaimItem>,
	@SerializedName("cus_id")
	val cusId: Int,

	@SerializedName("email_url")
	val emailUrl: String,
	@SerializedName("id")
	var claimId: String,
	@SerializedName("is_revise")
	var isRevise: Boolean,
	@SerializedName("token")
	val token: String,
	@SerializedName("draft")
	val draft: Boolean

)
