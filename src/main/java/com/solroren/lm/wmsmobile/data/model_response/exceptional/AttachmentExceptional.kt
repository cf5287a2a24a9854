/*
 * Holds metadata for one attached file; Gson maps each property from the JSON key named in its
 * SerializedName annotation.
 */
package com.solroren.lm.wmsmobile.data.model_response.exceptional

import com.google.gson.annotations.SerializedName

data class AttachmentExceptional(
    @SerializedName("cus_id")
    var cus_id: Int,
    @SerializedName("file_name")
    var file_name: String,
    @SerializedName("id")
    var id: Int,
    @SerializedName("exceptional_id")
    var exceptional_id: Int,
    @SerializedName("url")
    var url: String
)
