/*
 * Holds the reply to a leave update as Gson decodes it; unlike the snake_case keys beside it, the
 * error list arrives under camelCase errList.
 */
package com.solroren.lm.wmsmobile.data.model_response.leave

import com.solroren.lm.wmsmobile.data.model_response.exceptional.Err
import com.google.gson.annotations.SerializedName

data class SuccessUpdateResponse(
    @SerializedName("message")
    var message: String,
    @SerializedName("message_detail")
    var messageDetail: String,
    @SerializedName("response_code")
    var responseCode: Int,
    @SerializedName("errList")
    var errList: List<Err>
)
