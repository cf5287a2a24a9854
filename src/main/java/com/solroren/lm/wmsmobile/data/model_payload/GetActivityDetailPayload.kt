/*
 * Request fields identifying one activity for a customer by its id.
 */
package com.solroren.lm.wmsmobile.data.model_payload

data class GetActivityDetailPayload (
    val token: String,
    val cus_id: Int,
    val activity_id: Int
)
