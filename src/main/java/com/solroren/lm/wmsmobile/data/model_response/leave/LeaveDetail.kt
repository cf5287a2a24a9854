/*
 * Holds four Float leave figures, whose JSON keys match the property names exactly.
 */
package com.solroren.lm.wmsmobile.data.model_response.leave

data class LeaveDetail (
        val balance: Float,
        val entitlement: Float,
        val taken: Float,
        val total: Float
)
