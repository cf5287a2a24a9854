/*
 * Holds a leave balance reply: status code, message, and fractional data, total, entitlement and
 * taken amounts.
 */
package com.solroren.lm.wmsmobile.data.model_response.leave

data class LeaveBalanceResponse(
        val data: Float,
        val message: String,
        val response_code: Int,
        val total: Float,
        val entitlement: Float,
        val taken: Float
)
