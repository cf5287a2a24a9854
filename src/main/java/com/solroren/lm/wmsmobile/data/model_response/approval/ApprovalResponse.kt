/*
 * Wraps an approval reply for Gson: the "data" object is parsed into TotalData, next to the
 * message and the numeric response code.
 */
package com.solroren.lm.wmsmobile.data.model_response.approval

import com.google.gson.annotations.SerializedName

/**
 * The annotations map the snake_case JSON keys to camelCase properties, so a property can be
 * renamed freely but changing an annotation string breaks parsing.
 */
data class ApprovalResponse(

    @SerializedName("data")
    val data: TotalData,

    @SerializedName("message")
    val message: String,

    @SerializedName("response_code")
    val responseCode: Int

)
