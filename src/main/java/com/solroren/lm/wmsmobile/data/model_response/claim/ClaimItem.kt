/*
 * Describes one claim detail line as Gson decodes it from JSON. Each property is bound to a
 * snake_case key by @SerializedName, except attachmentsTemp, which keeps its camelCase key.
 * Category, currency and dates are nullable, text and attachment fields are declared non-null, and
 * the five rates are nullable and mutable.
 */
package com.solroren.lm.wmsmobile.data.model_response.claim

import com.google.gson.annotations.SerializedName

/**
 * Gson builds this class by reflection rather than through its constructor. A key absent from the
 * JSON therefore leaves even a non-null property such as detailDescription null. Only the five
 * rate properties are var and can be reassigned after parsing; the rest are fixed once decoded.
 */
data class ClaimItem(
    @SerializedName("claim_category_name")
    val claimCategoryName: String?,
    @SerializedName("claim_category_id")
    val claimCategoryId: Int?,
    @SerializedName("currency_code")
    val currencyCode: String?,
    @SerializedName("detail_date")
    val detailDate: String?,
    @SerializedName("detail_date_show")
    val detailDateShow: String?,
    @SerializedName("detail_description")
    val detailDescription: String,
    @SerializedName("attachments")
    val attachments:List<String>,
    @SerializedName("attachmentsTemp")
    val attachmentsTemp: List<AttachmentClaim>,
    @SerializedName("detail_doc_file")
    val detailDocFile: String,
    @SerializedName("detail_file_url")
    val detailFileUrl: String,
    @SerializedName("detail_value")
    val detailValue: String,
    @SerializedName("new_add")
    val newAdd: Boolean,
    @SerializedName("additional_venue")
    val addVenue: String,
    @SerializedName("additional_address")
    val addAddress: String,
    @SerializedName("additional_name")
    val addName: String,
    @SerializedName("additional_position")
    val addPosition: String,
    @SerializedName("additional_company")
    val addCompany: String,
    @SerializedName("additional_industry")
    val addIndustry: String,
    @SerializedName("request_rate")
    var requestRate: Double?,
    @SerializedName("daily_rate")
    var dailyRate: Double?,
    @SerializedName("weekly_rate")
    var weeklyRate: Double?,
    @SerializedName("monthly_rate")
    var monthlyRate: Double?,
    @SerializedName("annually_rate")
    var annuallyRate: Double?
)
