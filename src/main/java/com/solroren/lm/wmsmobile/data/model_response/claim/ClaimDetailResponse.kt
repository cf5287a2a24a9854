/*
 * Gson mapping of a claim detail reply, carrying the claim's data, detail lines and approvers with
 * a response code, message, and totals in the default currency and in USD.
 */
package com.solroren.lm.wmsmobile.data.model_response.claim

import com.google.gson.annotations.SerializedName

/**
 * Gson sets these fields by reflection, so a JSON key that is absent leaves its non-null property
 * null at runtime.
 */
data class ClaimDetailResponse(
    @SerializedName("approver")
    var approver: List<ApproverDetail>,
    @SerializedName("data")
    var data: Data,
    @SerializedName("default_currency")
    var defaultCurrency: String,
    @SerializedName("detail")
    var detail: List<Detail>,
    @SerializedName("message")
    var message: String,
    @SerializedName("response_code")
    var responseCode: Int,
    @SerializedName("total_amount")
    var totalAmount: Double,
    @SerializedName("total_amount_usd")
    var totalAmountUsd: Double,
    @SerializedName("usd_currency")
    var usdCurrency: String
)
