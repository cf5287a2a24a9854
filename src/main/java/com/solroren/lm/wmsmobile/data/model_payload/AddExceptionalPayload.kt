/*
 * Holds an ExcData list; the token and cus_id beside it are nullable.
 */
package com.solroren.lm.wmsmobile.data.model_payload

data class AddExceptionalPayload(
    val cus_id: Int?,
    val exc_data: List<ExcData>,
    val token: String?
)
