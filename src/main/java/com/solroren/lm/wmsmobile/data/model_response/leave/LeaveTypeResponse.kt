/*
 * Wraps a leave type reply: Gson fills message, response code and LeaveTypeData list using the
 * SerializedName keys.
 */
package com.solroren.lm.wmsmobile.data.model_response.leave

import com.google.gson.annotations.SerializedName

data class LeaveTypeResponse(
    @SerializedName("message")
    var message: String,
    @SerializedName("response_code")
    var responseCode: Int,
    @SerializedName("data")
    var data: List<LeaveTypeData>
)
