package com.solroren.lm.wmsmobile.data.model_payload

import com.google.gson.annotations.SerializedName

import java.io.Serializable

/**
 * Mirrors LeaveTypeFilter's keys; here value is a single nullable string.
 */
data class LeaveUnameFilter(
    @SerializedName("matchMode")
    var matchMode: String?,
    @SerializedName("value")
    var value: String?
) : Serializable
