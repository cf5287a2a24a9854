/*
 * Holds one leave-balance record decoded by Gson from the server's JSON. Each property is bound to
 * its snake_case JSON key through @SerializedName, so the Kotlin names can differ from the key
 * names.
 */
package com.solroren.lm.wmsmobile.data.model_response.leave

import com.google.gson.annotations.SerializedName

/**
 * Properties from accountId through maxDay are var and can be reassigned after decoding; the rest
 * are val. Fields such as includeHoliday, isUnlimited, allowBackDate and prorated are typed
 * String, so they are read as text, not as Boolean. createdBy is typed Any, so Gson fills it with
 * whichever JSON type arrives.
 */
data class DataAdd(
    @SerializedName("account_id")
    var accountId: Int,
    @SerializedName("balance")
    var balance: Double,
    @SerializedName("created_at")
    var createdAt: String,
    @SerializedName("created_by")
    var createdBy: Any,
    @SerializedName("cus_id")
    var cusId: Int,
    @SerializedName("date_request_limit")
    var dateRequestLimit: Int,
    @SerializedName("id")
    var id: Int,
    @SerializedName("include_holiday")
    var includeHoliday: String,
    @SerializedName("is_unlimited")
    var isUnlimited: String,
    @SerializedName("leave_additional_period")
    var leaveAdditionalPeriod: Int,
    @SerializedName("leave_type_id")
    var leaveTypeId: Int,
    @SerializedName("remaining_balance")
    var remainingBalance: Double,
    @SerializedName("type")
    var type: String,
    @SerializedName("updated_at")
    var updatedAt: String,
    @SerializedName("updated_by")
    var updatedBy: Int,
    @SerializedName("year_period")
    var yearPeriod: Int,
    @SerializedName("max_day")
    var maxDay: Double,
    @SerializedName("allow_back_date")
    val allowBackDate: String,
    @SerializedName("annual_quota")
    val annualQuota: Int,
    @SerializedName("apply_to")
    val applyTo: Int,
    @SerializedName("expiry_date_of_carried_forward_leave")
    val expiryDateOfCarriedForwardLeave: String,
    @SerializedName("leave_type_code")
    val leaveTypeCode: String,
    @SerializedName("prorated")
    val prorated: String
)
