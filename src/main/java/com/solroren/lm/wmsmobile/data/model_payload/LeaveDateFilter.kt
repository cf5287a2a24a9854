/*
 * Pairs a nullable match mode with a list of string values; both fields are mutable and
 * Java-serializable.
 */
package com.solroren.lm.wmsmobile.data.model_payload

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class LeaveDateFilter(
    @SerializedName("matchMode")
    var matchMode: String?,
    @SerializedName("value")
    var value: List<String>
):Serializable
