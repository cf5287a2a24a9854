/*
 * Holds three strings that Gson reads and writes under the snake_case keys in each SerializedName
 * annotation.
 */
package com.solroren.lm.wmsmobile.data.model_payload

import com.google.gson.annotations.SerializedName

data class OvertimeDataPayload(
    @SerializedName("approved_by")
    val approvedBy: String,
    @SerializedName("approved_level")
    val approvedLevel: String,
    @SerializedName("ot_token")
    val otToken: String
)
