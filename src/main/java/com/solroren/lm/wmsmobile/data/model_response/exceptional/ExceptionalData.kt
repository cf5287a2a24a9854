/*
 * Holds one record decoded from JSON by Gson, with each property bound to the snake_case key named
 * in its @SerializedName annotation rather than to its Kotlin name.
 */
package com.solroren.lm.wmsmobile.data.model_response.exceptional

import com.google.gson.annotations.SerializedName

/**
 * Two properties take names that differ from their keys: excStartLocation reads
 * "exc_first_location" and excEndLocation reads "exc_last_location". Gson fills fields by
 * reflection, so a key absent from the JSON can leave a field null despite its non-null Kotlin
 * type.
 */
data class ExceptionalData(
    @SerializedName("account_id")
    var accountId: Int,
    @SerializedName("approved_by_name")
    var approvedByName: String,
    @SerializedName("approver")
    var approver: List<Approver>,
    @SerializedName("approver_name")
    var approverName: String,
    @SerializedName("exc_approval_status")
    var excApprovalStatus: Int,
    @SerializedName("exc_date")
    var excDate: String,
    @SerializedName("exc_description")
    var excDescription: String,
    @SerializedName("exc_end")
    var excEnd: String,
    @SerializedName("exc_end_real")
    var excEndReal: String,
    @SerializedName("exc_id")
    var excId: Int,
    @SerializedName("exc_start")
    var excStart: String,
    @SerializedName("exc_start_real")
    var excStartReal: String,
    @SerializedName("exc_token")
    var excToken: String,
    @SerializedName("exc_type_id")
    var excTypeId: Int,
    @SerializedName("exc_type_name")
    var excTypeName: String,
    @SerializedName("rejected_by_name")
    var rejectedByName: String,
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
    @SerializedName("exc_first_location")
    var excStartLocation: String,
    @SerializedName("exc_last_location")
    var excEndLocation: String
)
