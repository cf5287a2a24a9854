/*
 * Immutable shift record holding customer, user, shift code and start and end hours; all times and
 * timestamps are kept as raw strings, unparsed.
 */
package com.solroren.lm.wmsmobile.data.model_response

data class DataWorkShift(
    val account_id: Int,
    val created_at: String,
    val cus_id: Int,
    val cus_name: String,
    val date_time: String,
    val hour_end: String,
    val hour_start: String,
    val id: Int,
    val shift_code: String,
    val shift_id: Int,
    val u_name: String,
    val u_nip: String
)
