/*
 * Request body whose three string fields Gson writes under the snake_case keys "app_name", "email"
 * and "email_url".
 */
package com.solroren.lm.wmsmobile.data.model_payload

import com.google.gson.annotations.SerializedName

data class ForgotPasswordPayload(
    @SerializedName("app_name")
    val appName: String,
    @SerializedName("email")
    val email: String,
    @SerializedName("email_url")
    val emailUrl: String,
)
