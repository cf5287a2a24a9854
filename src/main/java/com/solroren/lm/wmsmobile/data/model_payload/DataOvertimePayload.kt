/*
 * Holds overtime request fields whose JSON keys Gson takes from the SerializedName annotations,
 * not the Kotlin property names. The four time and reason fields are nullable and mutable, while
 * attachments is a non-null list of strings.
 */
package com.solroren.lm.wmsmobile.data.model_payload

import com.google.gson.annotations.SerializedName

data class DataOvertimePayload(
    @SerializedName("ot_start_time")
    var otStartTime: String?,

    @SerializedName("ot_end_time")
    var otEndTime: String?,

    @SerializedName("ot_date")
    var otDate: String?,

    @SerializedName("ot_reason")
    var otReason: String?,

    @SerializedName("attachments")
    val attachments: List<String>
)
