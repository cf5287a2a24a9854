/*
 * Wraps a List of ItemOTDate and four required values; nothing here rejects an empty list.
 */
package com.solroren.lm.wmsmobile.data.model_payload

data class ValidateOTLimitPayload(
    val cus_id: Int,
    val items: List<ItemOTDate>,
    val ot_limit_duration: String,
    val ot_request_type: String,
    val token: String,
)
