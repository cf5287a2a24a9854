/*
 * Response envelope that Gson reads into a message, a numeric response code and a LimitData
 * payload.
 */
package com.solroren.lm.wmsmobile.data.model_response.claim

import com.google.gson.annotations.SerializedName

data class LimitClaimResponse(
	@SerializedName("data")
	val data: LimitData,
	@SerializedName("message")
	val message: String,
	@SerializedName("response_code")
	val response_code: Int
)
