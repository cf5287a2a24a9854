/*
 * Wraps a list of claim categories with a message, response code and total record count; unlike
 * the other keys, totalRecords is camelCase.
 */
package com.solroren.lm.wmsmobile.data.model_response.claim

import com.google.gson.annotations.SerializedName

data class ClaimCategoryResponse(
    @SerializedName("data")
    var data: List<DataClaimCategory>,
    @SerializedName("message")
    var message: String,
    @SerializedName("response_code")
    var responseCode: Int,
    @SerializedName("totalRecords")
    var totalRecords: Int
)
