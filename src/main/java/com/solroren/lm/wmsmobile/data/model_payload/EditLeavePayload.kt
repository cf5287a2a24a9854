/*
 * Carries a leave edit request as one immutable value for Gson, with its times, type, day count,
 * revise flag and attachment list.
 */
package com.solroren.lm.wmsmobile.data.model_payload

import com.google.gson.annotations.SerializedName

/**
 * Gson writes leave_id, leave_type_id and leave_file_name under the JSON keys id, leave_type and
 * leave_doc_file.
 */
data class EditLeavePayload(
    val token: String,
    val cus_id: String,
    val leave_token: String,
    @SerializedName("id")
    val leave_id: String,
    val leave_start_time: String,
    val leave_end_time: String,
    val leave_description: String,
    val leave_by: String,
    @SerializedName("leave_type")
    val leave_type_id: Int,
    val leave_type_name: String,
    @SerializedName("leave_doc_file")
    val leave_file_name: String,
    val leave_day_type: String,
    val days: Double,
    val days_before: String,
    val is_revise: Boolean,
    val attachments: List<String>
)
