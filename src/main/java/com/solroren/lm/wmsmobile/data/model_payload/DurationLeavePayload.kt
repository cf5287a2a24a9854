/*
 * Carries a leave-duration request: start and end date strings, a max_day limit, invalid dates and
 * days, a token and a leave type id.
 */
package com.solroren.lm.wmsmobile.data.model_payload

import com.solroren.lm.wmsmobile.data.model_response.leave.InvalidDay
import com.google.gson.annotations.SerializedName

data class DurationLeavePayload (

    @SerializedName("start")
    var start: String ?,
    @SerializedName("end")
    var end: String ?,
    @SerializedName("max_day")
    var max_day: Double ?,
    @SerializedName("invalid_date")
    var invalidDate: String ?,
    @SerializedName("invalid_day")
    var invalidDay: List<InvalidDay> ?,
    @SerializedName("token")
    var token: String ?,
    @SerializedName("leave_type_id")
    var leaveTypeId: String ?

)
