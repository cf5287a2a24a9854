/*
 * Holds an optional claim-date filter, which Gson writes under the JSON key claim_date.
 */
package com.solroren.lm.wmsmobile.data.model_payload

import com.google.gson.annotations.SerializedName

data class FilterAnn(
    @SerializedName("claim_date") var claimDate: ClaimDateFilter?
)
