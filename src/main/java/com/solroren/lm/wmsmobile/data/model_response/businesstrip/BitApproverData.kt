/*
 * Holds the same approver fields as ApproverBusinessTrip but implements Serializable, and every
 * field is an Int or a String.
 */
package com.solroren.lm.wmsmobile.data.model_response.businesstrip

import java.io.Serializable

data class BitApproverData(
    val account_id: Int,
    val approved_date: String,
    val approved_note: String,
    val approved_status: Int,
    val name: String,
    val position: String
) : Serializable
