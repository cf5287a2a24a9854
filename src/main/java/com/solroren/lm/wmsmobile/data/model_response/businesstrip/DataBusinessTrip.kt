/*
 * Holds one business trip record: requester identity, trip dates, route and description, numeric
 * and display status, and lists of verification data and attachments. Every property is read-only
 * except is_allow_approve, which callers may reassign after construction.
 */
package com.solroren.lm.wmsmobile.data.model_response.businesstrip

/**
 * Equality, hashCode and copy are generated from every property; verified_date is typed Any, so
 * its shape is not fixed here.
 */
data class DataBusinessTrip(
    val approved_by: Int,
    val approved_level: Int,
    val bit_by: Int,
    val bit_date: String,
    val bit_description: String,
    val bit_end: String,
    val bit_route: String,
    val bit_start: String,
    val bit_status: Int,
    val bit_token: String,
    val code: String,
    val encrypted_id: String,
    val file_base_url: String,
    val firebase_token: String,
    val id: Int,
    var is_allow_approve: Boolean,
    val show_status: String,
    val show_verify: Boolean,
    val submit_date: String,
    val u_email: String,
    val u_name: String,
    val u_nip: String,
    val verified: String,
    val status: String,
    val verified_attachment: List<VerifiedAttachmentBusinessTrip>,
    val verified_date: Any,
    val verify_data: List<VerifyDataBusinessTrip>
)
