/*
 * Holds the token, ids and title for a column edit; no field is nullable.
 */
package com.solroren.lm.wmsmobile.data.model_payload

data class EditColumnPayload (
    val token: String,
    val cus_id: Int,
    val id: Int,
    val title: String,
    val column_id: Int)
