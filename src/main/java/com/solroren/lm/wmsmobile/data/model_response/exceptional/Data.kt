/*
 * Models one exceptional record as Gson reads it from JSON, mapping snake_case keys to camelCase
 * properties and its attachments to AttachmentExceptional items.
 */
package com.solroren.lm.wmsmobile.data.model_response.exceptional

import com.google.gson.annotations.SerializedName

/**
 * Only isAllowApprove is declared nullable, yet Gson builds Kotlin data classes without running
 * this constructor, so an absent key leaves any non-null property null too; dates and times stay
 * raw strings, and exc_first_location and exc_last_location land in excStartLocation and
 * excEndLocation.
 */
data class Data(
    @SerializedName("account_id")
    var accountId: Int,
    @SerializedName("exc_approval_status")
    var excApprovalStatus: Int,
    @SerializedName("exc_date")
    var excDate: String,
    @SerializedName("exc_description")
    var excDescription: String,
    @SerializedName("exc_end")
    var excEnd: String,
    @SerializedName("exc_start")
    var excStart: String,
    @SerializedName("exc_token")
    var excToken: String,
    @SerializedName("exc_type_id")
    var excTypeId: Int,
    @SerializedName("exc_type_name")
    var excTypeName: String,
    @SerializedName("exc_status")
    var excStatus: String,
    @SerializedName("id")
    var id: Int,
    @SerializedName("u_name")
    var uName: String,
    @SerializedName("u_nip")
    var uNip: String,
    @SerializedName("created_at")
    var createdAt: String,
    @SerializedName("approved_by")
    var approvedBy: Int,
    @SerializedName("approved_level")
    var approvedLevel: Int,
    @SerializedName("is_allow_approve")
    var isAllowApprove: Boolean?,
    @SerializedName("exc_first_location")
    var excStartLocation: String,
    @SerializedName("exc_last_location")
    var excEndLocation: String,
    @SerializedName("attachments")
    val attachments : List<AttachmentExceptional>
)
