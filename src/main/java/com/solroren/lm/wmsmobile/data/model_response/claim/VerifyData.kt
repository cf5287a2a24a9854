/*
 * Gson maps one claim verification entry from snake_case JSON keys, such as claim_id and u_name,
 * onto these camelCase properties.
 */
package com.solroren.lm.wmsmobile.data.model_response.claim

import com.google.gson.annotations.SerializedName

import java.io.Serializable

/**
 * Implementing Serializable allows Java serialization of whole instances, so any added property
 * must be serializable too.
 */
data class VerifyData(
    @SerializedName("id")
    var id: Int,
    @SerializedName("claim_id")
    var claimId: Int,
    @SerializedName("status")
    var status: String,
    @SerializedName("remark")
    var remark: String,
    @SerializedName("created_at")
    var createdAt: String,
    @SerializedName("created_by")
    var createdBy: Int,
    @SerializedName("u_name")
    var username: String
):Serializable
