/*
 * Holds one claim record that Gson decodes from a JSON response. Each property is bound to its
 * snake_case key through @SerializedName, so the Kotlin names can differ from the wire names.
 * Nested arrays are decoded into lists of VerifyData and VerifiedAttachment elements.
 */
package com.solroren.lm.wmsmobile.data.model_response.claim

import com.google.gson.annotations.SerializedName

/**
 * Because this is a data class, equals, hashCode and copy cover all eighteen constructor
 * properties, and the two lists are compared element by element. Every property is a var, so
 * fields can be changed after parsing.
 */
data class Data(
    @SerializedName("approval_status")
    var approvalStatus: Int,
    @SerializedName("claim_by")
    var claimBy: Int,
    @SerializedName("claim_date")
    var claimDate: String,
    @SerializedName("claim_status")
    var claimStatus: String,
    @SerializedName("claim_code")
    var claimCode: String,
    @SerializedName("claim_token")
    var claimToken: String,
    @SerializedName("claim_verified")
    var claimVerified: String,
    @SerializedName("id")
    var id: Int,
    @SerializedName("u_name")
    var uName: String,
    @SerializedName("u_nip")
    var uNip: String,
    @SerializedName("file_base_url")
    var fileBaseUrl: String,
    @SerializedName("is_allow_approve")
    var isAllowApprove: Boolean,
    @SerializedName("approved_by")
    var approvedBy: Int,
    @SerializedName("approved_level")
    var approvedLevel: Int,
    @SerializedName("show_status")
    var showStatus: String,
    @SerializedName("show_verify")
    var showVerify: Boolean,
    @SerializedName("verify_data")
    var verifyData: List<VerifyData>,
    @SerializedName("verified_attachment")
    var verifiedAttachment: List<VerifiedAttachment>
)
