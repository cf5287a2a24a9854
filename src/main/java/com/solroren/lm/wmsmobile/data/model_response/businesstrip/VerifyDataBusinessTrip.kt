/*
 * Mutable response record for one verification entry: ids, creator, timestamp string, status,
 * remark.
 */
package com.solroren.lm.wmsmobile.data.model_response.businesstrip

data class VerifyDataBusinessTrip (
    var bit_id: Int,
    var created_at: String,
    var created_by: Int,
    var id: Int,
    var remark: String,
    var status: String,
    var u_name: String
)
