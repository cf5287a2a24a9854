/*
 * Gson model of a cancellation list reply; totalRecords is read from a camelCase key, unlike the
 * snake_case response_code beside it.
 */
package com.solroren.lm.wmsmobile.data.model_response.cancellation

import com.google.gson.annotations.SerializedName

data class CancellationResponse(
    @SerializedName("data")
    var data: List<CancellationData>,
    @SerializedName("message")
    var message: String,
    @SerializedName("response_code")
    var responseCode: Int,
    @SerializedName("totalRecords")
    var totalRecords: Int
)
