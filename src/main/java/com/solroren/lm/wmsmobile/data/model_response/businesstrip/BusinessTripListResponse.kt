/*
 * Wraps a list of BitData records with response status fields. approver and
 * total_waiting_verification may be null, but data may not.
 */
package com.solroren.lm.wmsmobile.data.model_response.businesstrip

import com.solroren.lm.wmsmobile.data.model_response.exceptional.Approvers

data class BusinessTripListResponse(
        val approver: List<Approvers>?,
        val data: List<BitData>,
        val message: String,
        val response_code: Int,
        val totalRecords: Int,
        val total_waiting_verification: Int?,
    )
