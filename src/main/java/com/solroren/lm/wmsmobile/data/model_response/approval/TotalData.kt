/*
 * Holds the per-category approval counts parsed from the "data" object of ApprovalResponse, one
 * Int for each JSON key named in its annotations.
 */
package com.solroren.lm.wmsmobile.data.model_response.approval

import com.google.gson.annotations.SerializedName

/**
 * Most keys carry a "total_" prefix, but "visit_request", "visit_request_for_other",
 * "not_answered" and the two warrant keys do not. The JSON key names in the annotations must
 * therefore be kept exactly as written, whatever the property is called.
 */
data class TotalData (

    @SerializedName("total_business_trip")
    val totalBusinessTrip: Int,

    @SerializedName("total_cancellation_request")
    val totalCancellation: Int,

    @SerializedName("total_claim")
    val totalClaim: Int,

    @SerializedName("total_exceptional")
    val totalExceptional: Int,

    @SerializedName("total_leave")
    val totalLeave: Int,

    @SerializedName("total_overtime")
    val totalOvertime: Int,

    @SerializedName("visit_request")
    val totalVisitRequest: Int,

    @SerializedName("visit_request_for_other")
    val totalVisitRequestForOther: Int,

    @SerializedName("total_cash_advance")
    val totalCashAdvance: Int,

    @SerializedName("total_monthly_approval")
    val totalMonthlyApproval: Int,

    @SerializedName("total")
    val total: Int,

    @SerializedName("not_answered")
    val notAnswered: Int,

    @SerializedName("warrant_overtime_request")
    val warrantOvertimeRequest: Int,

    @SerializedName("warrant_overtime_approval")
    val warrantOvertimeApproval: Int

)
