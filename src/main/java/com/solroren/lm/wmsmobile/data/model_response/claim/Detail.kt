/*
 * Holds one claim detail parsed by Gson from JSON, with each property bound to its JSON key by
 * SerializedName rather than by its own name. Implementing Serializable lets an instance go
 * through Java serialization, for example as a single Intent extra.
 */
package com.solroren.lm.wmsmobile.data.model_response.claim

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Gson fills these properties by reflection without running this constructor, so a key missing
 * from the JSON leaves null in a non-null property. Serializing succeeds only if AttachmentClaim
 * and DataAdditional are Serializable too.
 */
data class Detail(
    @SerializedName("claim_category")
    var claimCategory: String,
    @SerializedName("claim_category_id")
    var claimCategoryId: Int,
    @SerializedName("claim_code")
    var claimCode: String,
    @SerializedName("claim_id")
    var claimId: Int,
    @SerializedName("currency_code")
    var currencyCode: String,
    @SerializedName("default_currency")
    var defaultCurrency: String,
    @SerializedName("detail_date")
    var detailDate: String,
    @SerializedName("detail_description")
    var detailDescription: String,
    @SerializedName("attachments")
    var attachmentsTemp: List<AttachmentClaim>,
    @SerializedName("detail_doc_file")
    var detailDocFile: String,
    @SerializedName("detail_doc_file_real")
    var detailDocFileReal: String,
    @SerializedName("detail_value")
    var detailValue: Double,
    @SerializedName("detail_value_default")
    var detailValueDefault: Double,
    @SerializedName("detail_value_usd")
    var detailValueUsd: Double,
    @SerializedName("file_url")
    var fileUrl: String,
    @SerializedName("id")
    var id: Int,

    @SerializedName("additional_venue")
    val addVenue : String,
    @SerializedName("additional_address")
    val addAddress : String,
    @SerializedName("additional_name")
    val addName:String,
    @SerializedName("additional_position")
    val addPosition:String,
    @SerializedName("additional_company")
    val addCompany:String,
    @SerializedName("additional_industry")
    val addIndustry:String,
    @SerializedName("additional")
    val additional: List<DataAdditional>,
): Serializable
