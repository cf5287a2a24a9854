/*
 * Gson maps cusId to the cus_id key; token and cusId are nullable, mutable vars.
 */
package com.solroren.lm.wmsmobile.data.model_payload

import com.google.gson.annotations.SerializedName

data class AddClaimPayload(
	@SerializedName("token")
	var token: String?,
	@SerializedName("cus_id")
	var cusId: String?,
	@SerializedName("claim_detail")
	var claimDetail: List<DataClaimDetailPayload>
)
