/*
 * Bundles one status and a note with four lists of exception, leave, overtime and claim entries,
 * along with the customer id, app name, email URL and token. Gson writes each property under the
 * snake_case key named in its SerializedName annotation.
 */
package com.solroren.lm.wmsmobile.data.model_payload

import com.google.gson.annotations.SerializedName

data class ChangeStatusPayload(
    @SerializedName("app_name") val appName: String,
    @SerializedName("cus_id") val cusId: Int,
    @SerializedName("email_url") val emailUrl: String,
    @SerializedName("exc_data") val excData: List<ExcDataPayload>,
    @SerializedName("leave_data") val leaveData: List<LeaveDataPayload>,
    @SerializedName("ot_data") val otData: List<OvertimeDataPayload>,
    @SerializedName("claim_data") val claimData: List<ClaimDataPayload>,
    @SerializedName("note") val note: String,
    @SerializedName("status") val status: Int,
    @SerializedName("token") val token: String
)
