/*
 * Bundles a token, cus_id, an id and a DataColumn list.
 */
package com.solroren.lm.wmsmobile.data.model_payload

data class MoveColumnPayload(
    val token: String,
    val cus_id: Int,
    val id: Int,
    val columns: List<DataColumn>,
)
