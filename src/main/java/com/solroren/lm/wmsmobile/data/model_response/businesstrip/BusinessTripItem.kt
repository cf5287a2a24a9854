/*
 * Holds one business trip entry. The generated equals, hashCode and copy cover all ten properties,
 * including the mutable newAdd flag.
 */
package com.solroren.lm.wmsmobile.data.model_response.businesstrip

data class BusinessTripItem (
    val bit_departure: String,
    val bit_destination: String,
    val bit_document: String,
    val bit_end: String,
    val bit_start: String,
    val bit_transportation: Int,
    val bit_transportation_name: String?,
    val bit_type: String,
    val attachments: List<String>,
    var newAdd: Boolean
)
