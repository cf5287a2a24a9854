/*
 * Request body for submitting several claim items in one call, with Gson writing each property
 * under the snake_case key given by its SerializedName annotation.
 */
package com.solroren.lm.wmsmobile.data.model_response.claim

import com.google.gson.annotations.SerializedName

data class AddClaimMultiplePayload(
    @SerializedName("app_name")
    val appName: String,
    @SerializedName("claim_detail")
    val claimDetail: ArrayList<ClaimItem>,
    @SerializedName("cus_id")
    val cusId: Int,
    @SerializedName("email_url")
    val emailUrl: String,
    @SerializedName("token")
    val token: String,
    @SerializedName("draft")
    val draft : Boolean
)
