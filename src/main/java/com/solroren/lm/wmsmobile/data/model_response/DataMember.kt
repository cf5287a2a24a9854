/*
 * Holds one member record with read-only fields; data class equality compares all seven.
 */
package com.solroren.lm.wmsmobile.data.model_response

data class DataMember(
    val account_id: Int,
    val cus_id: Int,
    val email: String,
    val firebase_token: String,
    val mem_id: Int,
    val mem_name: String,
    val mem_nip: String)
