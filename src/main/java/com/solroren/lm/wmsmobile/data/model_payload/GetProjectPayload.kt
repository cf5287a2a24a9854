/*
 * Bundles token, cus_id and favorite; filters, limit and ids may be null.
 */
package com.solroren.lm.wmsmobile.data.model_payload

data class GetProjectPayload(
    val token: String,
    val cus_id: Int,
    val favorite: Int,
    val filters: GetProjectFilters?,
    val limit:Int?,
    val ids:List<Int>?
)
