/*
 * Groups a category string, an integer cus_id and a token into one value.
 */
package com.solroren.lm.wmsmobile.data.model_payload

data class RecordOtherPayload(
    val category: String,
    val cus_id: Int,
    val token: String
)
