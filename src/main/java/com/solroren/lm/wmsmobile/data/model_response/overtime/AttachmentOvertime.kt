/*
 * Describes a file attached to overtime data as Gson decodes it; properties keep the JSON's
 * snake_case names, so each annotation repeats its property name.
 */
package com.solroren.lm.wmsmobile.data.model_response.overtime

import com.google.gson.annotations.SerializedName

data class AttachmentOvertime (
    @SerializedName("cus_id")
    var cus_id: Int,
    @SerializedName("file_name")
    var file_name: String,
    @SerializedName("id")
    var id: Int,
    @SerializedName("ot_id")
    var ot_id: Int,
    @SerializedName("url")
    var url: String
)
