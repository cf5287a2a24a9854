/*
 * Carries one status and note for a whole list of DataStatusBit entries, with customer and token
 * fields.
 */
package com.solroren.lm.wmsmobile.data.model_payload.businesstrip

data class ChangeStatusBusinessTripPayload(
        val app_name: String,
        val cus_id: Int,
        val data: List<DataStatusBit>,
        val email_url: String,
        val note: String,
        val status: Int,
        val token: String
)
