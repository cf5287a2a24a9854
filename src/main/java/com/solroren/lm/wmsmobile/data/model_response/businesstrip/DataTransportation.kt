/*
 * Holds one transportation option as immutable values: cus_id, id, code and name.
 */
package com.solroren.lm.wmsmobile.data.model_response.businesstrip

data class DataTransportation(
        val cus_id: Int,
        val id: Int,
        val transportation_code: String,
        val transportation_name: String
)
