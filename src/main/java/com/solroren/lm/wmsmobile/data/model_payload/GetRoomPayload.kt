/*
 * Wraps a single cus_id Int; two instances are equal when cus_id matches.
 */
package com.solroren.lm.wmsmobile.data.model_payload

data class GetRoomPayload(
    val cus_id: Int
)
