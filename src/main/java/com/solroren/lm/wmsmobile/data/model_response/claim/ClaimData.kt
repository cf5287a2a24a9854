/*
 * Holds one claim record decoded from JSON by Gson, with each property bound to its snake_case key
 * through SerializedName so the Kotlin names can differ from the keys.
 */
package com.solroren.lm.wmsmobile.data.model_response.claim

import com.google.gson.annotations.SerializedName

/**
 * Every property except claimCode is a var, so a decoded claim can be edited in place.
 * claimDescription and claimValue are typed Any, so Gson fills them with whatever JSON type
 * arrives: a number becomes a Double, text a String, an object a map. The key total_amount feeds
 * totalAmountIDR, and total_amount_usd feeds totalAmountUSD. Only claimDetail is declared
 * nullable.
 */
data class ClaimData(
    @SerializedName("approval_status")
    var approvalStatus: Int,
    @SerializedName("approved_by_name")
    var approvedByName: String,
    @SerializedName("approver")
    var approvers: List<Approver>,
    @SerializedName("approver_name")
    var approverName: String,
    @SerializedName("claim_by")
    var claimBy: Int,
    @SerializedName("claim_date")
    var claimDate: String,
    @SerializedName("claim_token")
    var claimToken: String,
    @SerializedName("claim_detail")
    var claimDetail: List<Detail>?,
    @SerializedName("claim_code")
    val claimCode: String,
    @SerializedName("claim_description")
    var claimDescription: Any,
    @SerializedName("claim_status")
    var claimStatus: String,
    @SerializedName("claim_value")
    var claimValue: Any,
    @SerializedName("created_at")
    var createdAt: String,
    @SerializedName("id")
    var id: Int,
    @SerializedName("rejected_by_name")
    var rejectedByName: String,
    @SerializedName("u_name")
    var uName: String,
    @SerializedName("u_nip")
    var uNip: String,
    @SerializedName("currency")
    var currency: String,
    @SerializedName("total_amount")
    var totalAmountIDR: Double,
    @SerializedName("total_amount_usd")
    var totalAmountUSD: Double,
    @SerializedName("approved_by")
    var approvedBy: Int,
    @SerializedName("approved_level")
    var approvedLevel: Int,
    @SerializedName("claim_verified")
    var claimVerified: String,
    @SerializedName("verify_data")
    var verifyData: List<VerifyData>
)
