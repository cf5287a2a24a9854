package com.solroren.lm.wmsmobile.data.model_payload

/**
 * Payload StartActivity
 */
data class StartActivityPayload(
    val activity_id: Int,
    val cus_id: Int,
    val started_at: String,
    val started_at_play: String,
    val duration: String,
    val current_status: String,
    val token: String
)
