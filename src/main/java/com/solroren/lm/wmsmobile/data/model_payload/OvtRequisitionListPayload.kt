/*
 * Holds token, cus_id, filter, paging and sort values together as one immutable value.
 */
package com.solroren.lm.wmsmobile.data.model_payload

/**
 * Only token, cus_id and tab are non-null; the rest may be left null.
 */
data class OvtRequisitionListPayload (
    val token: String,
    val cus_id: Int,
    val filters: FiltersOvtRequisition ?,
    val index_status: List<Int> ?,
    val limit: Int?,
    val skip: Int?,
    val sortOrder: String?,
    val order: String?,
    val tab: Int
)
