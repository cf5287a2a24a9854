/*
 * Holds one Gson-mapped entry pairing the JSON integer "arr" with its "day" string.
 */
package com.solroren.lm.wmsmobile.data.model_response.leave

import com.google.gson.annotations.SerializedName

data class InvalidDay(
        @SerializedName("arr")
        var arr: Int,
        @SerializedName("day")
        var day: String)
