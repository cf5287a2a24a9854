/*
 * Holds one overtime record decoded from a JSON response by Gson, with each Kotlin property bound
 * to its snake_case key through @SerializedName. Gson fills these properties by reflection, so a
 * key missing from the JSON can leave null in a property declared non-null.
 */
package com.solroren.lm.wmsmobile.data.model_response.overtime

import com.google.gson.annotations.SerializedName

/**
 * Dates, times and duration stay as raw strings, and otDocFile is typed Any, so Gson keeps
 * whatever JSON shape arrives there. Attachments is the only read-only property.
 */
data class Data(
    @SerializedName("account_id")
    var accountId: Int,
    @SerializedName("created_at")
    var createdAt: String,
    @SerializedName("ot_by")
    var otBy: Int,
    @SerializedName("ot_date")
    var otDate: String,
    @SerializedName("ot_description")
    var otDescription: String,
    @SerializedName("ot_doc_file")
    var otDocFile: Any,
    @SerializedName("ot_end_time")
    var otEndTime: String,
    @SerializedName("ot_id")
    var otId: Int,
    @SerializedName("ot_negative_impact")
    var otNegativeImpact: String,
    @SerializedName("ot_reason")
    var otReason: String,
    @SerializedName("ot_start_time")
    var otStartTime: String,
    @SerializedName("ot_status")
    var otStatus: Int,
    @SerializedName("ot_token")
    var otToken: String,
    @SerializedName("u_name")
    var uName: String,
    @SerializedName("u_nip")
    var uNip: String,
    @SerializedName("approved_by")
    var approvedBy:Int,
    @SerializedName("approved_level")
    var approvedLevel :Int,

    @SerializedName("is_allow_approve")
    var isAllowApprove :Boolean,

    @SerializedName("duration")
    var duration :String,

    @SerializedName("status")
    var status :String,

    @SerializedName("attachments")
    val attachments: List<AttachmentOvertime>

)
