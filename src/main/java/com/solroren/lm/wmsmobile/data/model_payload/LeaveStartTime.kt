/*
 * Has the same shape as LeaveDateFilter, except that entries in value may be null.
 */
package com.solroren.lm.wmsmobile.data.model_payload

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class LeaveStartTime(
    @SerializedName("matchMode")
    var matchMode: String?,
    @SerializedName("value")
    var value: List<String?>
):Serializable
