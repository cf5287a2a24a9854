/*
 * Holds token, cus_id, id and title; every field is non-null and read-only.
 */
package com.solroren.lm.wmsmobile.data.model_payload

data class AddColumnPayload(
    val token: String,
    val cus_id: Int,
    val id: Int,
    val title: String
)
