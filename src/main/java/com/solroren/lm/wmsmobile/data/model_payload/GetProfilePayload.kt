/*
 * Groups a token with device, timezone id, timezone and app version strings in one value.
 */
package com.solroren.lm.wmsmobile.data.model_payload

data class GetProfilePayload(
    val token: String,
    val device: String,
    val timezone_id: String,
    val timezone: String,
    val app_version: String
)
