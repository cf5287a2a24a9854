/*
 * Holds a nullable match mode and a non-null value list, with Gson names equal to the property
 * names.
 */
package com.solroren.lm.wmsmobile.data.model_payload

import com.google.gson.annotations.SerializedName

data class FilterWorkShiftModel(
    @SerializedName("matchMode")
    var matchMode: String?,
    @SerializedName("value")
    var value: List<String>
)
