/*
 * Holds a token and an overtime id; Gson writes overtimeId under the JSON key "id".
 */
package com.solroren.lm.wmsmobile.data.model_payload

import com.google.gson.annotations.SerializedName

data class DeleteOvertimePayload(
    val token: String,
    @SerializedName("id") val overtimeId: String
)
