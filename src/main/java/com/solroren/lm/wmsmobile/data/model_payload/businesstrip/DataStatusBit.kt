/*
 * Holds an approver id, an approval level and a bit_token as one immutable value.
 */
package com.solroren.lm.wmsmobile.data.model_payload.businesstrip

data class DataStatusBit(
        val approved_by: Int,
        val approved_level: Int,
        val bit_token: String
)
