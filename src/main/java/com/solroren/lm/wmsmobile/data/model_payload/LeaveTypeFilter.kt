/*
 * Pairs a nullable match mode with string values, named matchMode and value for Gson.
 */
package com.solroren.lm.wmsmobile.data.model_payload

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class LeaveTypeFilter(
    @SerializedName("matchMode")
    var matchMode: String?,
    @SerializedName("value")
    var value: List<String>
) : Serializable
