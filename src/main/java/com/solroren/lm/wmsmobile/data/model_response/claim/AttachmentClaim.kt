/*
 * Describes one file attached to a claim detail, mapped from JSON.
 */
package com.solroren.lm.wmsmobile.data.model_response.claim

import com.google.gson.annotations.SerializedName

import java.io.Serializable

/**
 * Implements java.io.Serializable, so instances can be written out with Java serialization.
 */
data class AttachmentClaim(
    @SerializedName("claim_detail_id")
    val claim_detail_id: Int,
    @SerializedName("file_name")
    val file_name: String,
    @SerializedName("id")
    val id: Int,
    @SerializedName("url")
    val url: String
): Serializable
