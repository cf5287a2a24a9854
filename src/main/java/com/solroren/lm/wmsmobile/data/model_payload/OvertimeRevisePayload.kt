/*
 * Groups seven non-null values, among them ot_token, note and email_url, into one immutable
 * record.
 */
package com.solroren.lm.wmsmobile.data.model_payload

data class OvertimeRevisePayload(
    val app_name: String,
    val approved_by: Int,
    val cus_id: Int,
    val email_url: String,
    val note: String,
    val ot_token: String,
    val token: String
)
