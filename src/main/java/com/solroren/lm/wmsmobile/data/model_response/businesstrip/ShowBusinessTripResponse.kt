/*
 * Bundles one business trip's record with its approvers, attachments, detail lines, allowance
 * total, default currency and two verification strings.
 */
package com.solroren.lm.wmsmobile.data.model_response.businesstrip

/**
 * Unlike the other two responses, data here is a single object rather than a list.
 */
data class ShowBusinessTripResponse (
    val approver: List<ApproverBusinessTrip>,
    val attachment: List<AttachmentSupportDocument>,
    val data: DataBusinessTrip,
    val default_currency: String,
    val detail: List<DetailBusinessTrip>,
    val message: String,
    val response_code: Int,
    val total_allowance: TotalAllowance,
    val wms_verify_business_trip: String,
    val wms_verify_business_trip_approval: String
)
