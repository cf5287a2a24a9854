/*
 * Gson-mapped server reply carrying claim currency names as plain strings, plus a message, a
 * numeric response code and the default currency name.
 */
package com.solroren.lm.wmsmobile.data.model_response.claim

import com.google.gson.annotations.SerializedName

data class ClaimCurrencyResponse(

    @SerializedName("data")
    var data: List<String>,
    @SerializedName("message")
    var message: String,
    @SerializedName("response_code")
    var responseCode: Int,
    @SerializedName("default_currency")
    var defaultCurrency: String

) {
}
