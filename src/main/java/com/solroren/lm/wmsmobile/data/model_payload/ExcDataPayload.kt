/*
 * Carries four string fields that Gson maps to snake_case JSON keys, such as approved_by and
 * exc_token, through @SerializedName.
 */
package com.solroren.lm.wmsmobile.data.model_payload

import com.google.gson.annotations.SerializedName

data class ExcDataPayload(
    @SerializedName("approved_by")
    val approvedBy: String,
    @SerializedName("approved_level")
    val approvedLevel: String,
    @SerializedName("exc_token")
    val excToken: String,
    @SerializedName("exc_type_name")
    val excTypeName: String
)
