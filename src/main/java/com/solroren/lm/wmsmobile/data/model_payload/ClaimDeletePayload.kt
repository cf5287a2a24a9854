/*
 * Carries a token and a claim id, which Gson writes under the JSON key "id".
 */
package com.solroren.lm.wmsmobile.data.model_payload

import com.google.gson.annotations.SerializedName

data class ClaimDeletePayload(var token : String,
                              @SerializedName("id")
                              var claimId : Int)
