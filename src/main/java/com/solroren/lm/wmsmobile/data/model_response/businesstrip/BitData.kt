/*
 * A plain, serializable data holder for one record with nested approver and detail lists, all
 * read-only except the isApproval flag.
 */
package com.solroren.lm.wmsmobile.data.model_response.businesstrip

import java.io.Serializable

/**
 * Java serialization of an instance throws at runtime unless the list elements and whatever values
 * the Any-typed fields hold are serializable too; the generated equals and hashCode include the
 * mutable isApproval, so changing it changes equality.
 */
data class BitData(
    val account_id: Int,
    val approved_by: Int,
    val approved_by_name: String,
    val approved_date: Any,
    val approved_note: Any,
    val approver: List<BitApproverData>,
    val approver_name: String,
    val bit_by: Int,
    val bit_date: String,
    val bit_description: String,
    val bit_end: String,
    val bit_route: String,
    val bit_start: String,
    val bit_status: Int,
    val bit_token: String,
    val code: String,
    val department_name: String,
    val detail_data: List<BitDetailData>,
    val encrypted_id: String,
    val id: Int,
    val is_cancellable: Boolean,
    val name: String,
    val nip: String,
    val rejected_by_name: String,
    val status: String,
    val submit_date: String,
    val total_allowance: Any,
    val url: String,
    val approved_level: Int?,
    val approved_status: Int?,
    val transportation_code: Any?,
    val transportation_name: Any?,
    var isApproval: Boolean
) : Serializable
