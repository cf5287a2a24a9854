/*
 * Bundles paging, sorting and filter values with a customer id and token; filters and skip may be
 * null.
 */
package com.solroren.lm.wmsmobile.data.model_payload.businesstrip

data class BusinessTripListPayload(
        val cus_id: Int,
        val filters: FilterBusinessTrips?,
        val index_status: Any,
        val is_waiting_verification: Boolean,
        val limit: Int,
        val order: String,
        val skip: Int?,
        val sortOrder: String,
        val token: String
)
