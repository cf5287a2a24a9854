/*
 * Groups token, customer, filters, status list, sort settings and skip and limit paging values;
 * every field is nullable.
 */
package com.solroren.lm.wmsmobile.data.model_payload

import com.google.gson.annotations.SerializedName

data class ClaimListPayload(
    val cus_id: String?,
    @SerializedName("filters")
    val filters: FilterClaims?,
    val index_status: List<String>?,
    val limit: Int?,
    val order: String?,
    val skip: Int?,
    val sortOrder: String?,
    val token: String?,
    val is_waiting_verification: Boolean?,
)
