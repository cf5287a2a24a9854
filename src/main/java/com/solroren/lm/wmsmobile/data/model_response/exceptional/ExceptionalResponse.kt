/*
 * Gson model of a list reply for exceptional items: approvers, item list, message, response code
 * and a totalRecords count.
 */
package com.solroren.lm.wmsmobile.data.model_response.exceptional

import com.google.gson.annotations.SerializedName

data class ExceptionalResponse(
    @SerializedName("approver")
    var approvers: List<Approvers>,
    @SerializedName("data")
    var datas: List<ExceptionalData>,
    @SerializedName("message")
    var message: String,
    @SerializedName("response_code")
    var responseCode: Int,
    @SerializedName("totalRecords")
    var totalRecords: Int
)
