/*
 * Holds a claim edit: token, cus_id and claim id as nullable strings, an is_revise flag and a
 * non-null list of claim detail rows.
 */
package com.solroren.lm.wmsmobile.data.model_payload

import com.google.gson.annotations.SerializedName

data class EditClaimPayload (

    @SerializedName("token")
    var token : String ?,
    @SerializedName("cus_id")
    var cusId : String ?,
    @SerializedName("id")
    var claimId : String ?,
    @SerializedName("is_revise")
    var isRevise : Boolean,
    @SerializedName("claim_detail")
    var claimDetails : List<DataClaimDetailPayload>

)
