/*
 * Immutable value holder of four required fields, with value-based equality from the data class.
 */
package com.solroren.lm.wmsmobile.data.model_payload

data class CompleteMessagePayload(
    val cus_id: Int,
    val id: Int,
    val timezone_id:String,
    val token: String,
)
