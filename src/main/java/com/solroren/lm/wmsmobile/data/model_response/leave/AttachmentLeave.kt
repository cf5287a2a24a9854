/*
 * One file attached to a leave request as mapped by Gson; leave_id ties it to its request, and url
 * holds its address.
 */
package com.solroren.lm.wmsmobile.data.model_response.leave

import com.google.gson.annotations.SerializedName

data class AttachmentLeave(
        @SerializedName("cus_id")
        var cus_id: Int,
        @SerializedName("file_name")
        var file_name: String,
        @SerializedName("id")
        var id: Int,
        @SerializedName("leave_id")
        var leave_id: Int,
        @SerializedName("url")
        var url: String
)
