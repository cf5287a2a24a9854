/*
 * Identifies one claim by its token along with the approver and approval level.
 * ChangeStatusPayload holds a list of these in claimData.
 */
package com.solroren.lm.wmsmobile.data.model_payload

import com.google.gson.annotations.SerializedName

data class ClaimDataPayload(
    @SerializedName("approved_by") val approvedBy: String,
    @SerializedName("approved_level") val approvedLevel: String,
    @SerializedName("claim_token") val claimToken: String
)
