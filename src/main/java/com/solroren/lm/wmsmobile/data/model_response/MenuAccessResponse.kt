/*
 * Wraps a list of MenuData entries with a message and a response code.
 */
package com.solroren.lm.wmsmobile.data.model_response

import com.google.gson.annotations.SerializedName

/**
 * Each JSON key is named explicitly, so the snake-case response_code key fills the responseCode
 * property.
 */
data class MenuAccessResponse (
    @SerializedName("data"          ) val data         : List<MenuData>,
    @SerializedName("message"       ) val message      : String,
    @SerializedName("response_code" ) val responseCode : Int
)
