/*
 * Holds an id, name and show value decoded by Gson; implementing Serializable lets instances pass
 * through Java serialization.
 */
package com.solroren.lm.wmsmobile.data.model_response.claim

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class DataAdditional(
    @SerializedName("id")
    val id :Int,
    @SerializedName("name")
    val name :String,
    @SerializedName("show")
    val show :String

): Serializable
