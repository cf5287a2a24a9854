/*
 * Immutable value whose token and cus_id may be null, while its three lists, flag and access_from
 * cannot be.
 */
package com.solroren.lm.wmsmobile.data.model_payload

data class AttendanceTeamPayload(
    val token: String?,
    val att_date: List<String>,
    val lst_resource: List<String>,
    val cus_id: String?,
    val is_report: Boolean,
    val access_from: String,
    val filter_location: List<Int>
)
