/*
 * Groups an id with a token and a customer id in one value.
 */
package com.solroren.lm.wmsmobile.data.model_payload.businesstrip

data class DeleteBusinessTripPayload(
        val id: Int,
        val token: String,
        val cus_id: Int
)
