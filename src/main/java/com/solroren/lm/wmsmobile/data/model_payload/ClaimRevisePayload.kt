/*
 * Bundles non-null app, approver, claim token, customer, email URL, note and token fields.
 */
package com.solroren.lm.wmsmobile.data.model_payload

data class ClaimRevisePayload(
    val app_name: String,
    val approved_by: Int,
    val claim_token: String,
    val cus_id: Int,
    val email_url: String,
    val note: String,
    val token: String,
)
