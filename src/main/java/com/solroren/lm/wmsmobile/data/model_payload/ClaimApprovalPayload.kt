/*
 * Carries claim query options, every one nullable. Only filters has a SerializedName annotation,
 * and it names the same key as the property.
 */
package com.solroren.lm.wmsmobile.data.model_payload

import com.google.gson.annotations.SerializedName

data class ClaimApprovalPayload(
    val cus_id: String?,
    @SerializedName("filters")
    val filters: FilterClaims?,
    val index_status: List<String>?,
    val limit: Int?,
    val order: String?,
    val skip: Int?,
    val sortOrder: String?,
    val token: String?
)
