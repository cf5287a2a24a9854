/*
 * Gson fills this attachment record from the JSON keys id and file.
 */
package com.solroren.lm.wmsmobile.data.model_response.claim

import com.google.gson.annotations.SerializedName

data class VerifiedAttachment(
    @SerializedName("id")
    var id: Int,
    @SerializedName("file")
    var file: String
)
