/*
 * Immutable value that pairs a token and cus_id with an integer battery_level.
 */
package com.solroren.lm.wmsmobile.data.model_payload

data class BatteryPayload(
    val token: String,
    val cus_id: Int,
    val battery_level: Int
)
