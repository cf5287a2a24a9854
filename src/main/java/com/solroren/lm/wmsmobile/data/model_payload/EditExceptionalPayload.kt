/*
 * Holds one JSON payload of nullable string, integer and boolean fields plus a list of attachment
 * strings, with each property bound by Gson's SerializedName to a snake_case key such as cus_id or
 * exc_start.
 */
package com.solroren.lm.wmsmobile.data.model_payload

import com.google.gson.annotations.SerializedName

/**
 * The JSON key names differ from some property names: exceptionalId is written as id and excRevise
 * as is_revise. Every property except attachments is a nullable var, while attachments is a
 * non-null, read-only list.
 */
data class EditExceptionalPayload(

    @SerializedName("token")
    var token: String?,
    @SerializedName("cus_id")
    var cusId: Int?,
    @SerializedName("id")
    var exceptionalId: String?,
    @SerializedName("account_id")
    var accountId: Int?,
    @SerializedName("exc_type_id")
    var excTypeId: String?,
    @SerializedName("exc_type_name")
    var excTypeName: String?,
    @SerializedName("exc_token")
    var excToken: String?,
    @SerializedName("exc_date")
    var excDate: String?,
    @SerializedName("exc_start")
    var excStart: String?,
    @SerializedName("exc_end")
    var excEnd: String?,
    @SerializedName("exc_description")
    var excDescription: String?,
    @SerializedName("is_revise")
    var excRevise: Boolean?,

    @SerializedName("app_name")
    var appName: String?,
    @SerializedName("email_url")
    var emailUrl: String?,
    @SerializedName("exc_first_location")
    var excFirstLocation: String?,
    @SerializedName("exc_last_location")
    var excLastLocation: String?,
    @SerializedName("attachments")
    val attachments: List<String>
)
