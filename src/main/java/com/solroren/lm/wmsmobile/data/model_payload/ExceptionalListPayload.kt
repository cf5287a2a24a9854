/*
 * Groups a token, cus_id, index_status, paging and sort fields with Filters. It has no
 * @SerializedName, so Gson keys match the property names.
 */
package com.solroren.lm.wmsmobile.data.model_payload

data class ExceptionalListPayload(
    val token: String?,
    val cus_id: String?,
    val index_status: List<String>?,
    val limit: String?,
    val skip: Int?,
    val order: String?,
    val sortOrder: String?,
    val filters: Filters?,
)
