/*
 * Immutable data class whose Gson SerializedName annotations set the JSON key of each field.
 */
package com.solroren.lm.wmsmobile.data.model_payload

import com.google.gson.annotations.SerializedName

/**
 * Under Gson, leaveId is written as "id" and duration as "days", and both are strings.
 */
data class DeleteLeavePayload (
    @SerializedName("token")
    val token: String,
    @SerializedName("id")
    val leaveId: String,
    @SerializedName("days")
    val duration: String,
    @SerializedName("leave_type_id")
    val leaveTypeId: Int
)
