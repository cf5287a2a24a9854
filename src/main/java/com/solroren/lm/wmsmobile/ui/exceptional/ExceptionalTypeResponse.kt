/*
 * Gson envelope for the type-list call: a response code plus a nullable list of ExceptionalType.
 */
package com.solroren.lm.wmsmobile.ui.exceptional

import com.google.gson.annotations.SerializedName

data class ExceptionalTypeResponse (
        @SerializedName("response_code")
        val responseCode: Int,
        @SerializedName("data")
        val data: List<ExceptionalType>?
)
