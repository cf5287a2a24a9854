/*
 * Holds nullable paging, sort and status fields, plus a FilterOvertimes block that Gson serializes
 * under the key filters.
 */
package com.solroren.lm.wmsmobile.data.model_payload

import com.google.gson.annotations.SerializedName

data class OvertimeListPayload(
    val token: String?,
    val cus_id: String?,
    val index_status: List<String>?,
    val limit: Int?,
    val skip: Int?,
    val order: String?,
    val sortOrder: String?,
    @SerializedName("filters")
    val filters: FilterOvertimes?
)
