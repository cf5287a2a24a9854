/*
 * Gson-mapped claim currency option holding its name and a mutable selected flag.
 */
package com.solroren.lm.wmsmobile.data.model_response.claim

import com.google.gson.annotations.SerializedName

data class ClaimCurrency(

    @SerializedName("is_selected")
    var isSelected: Boolean,
    @SerializedName("currency_name")
    var currencyName: String

) {
}
