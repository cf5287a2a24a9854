/*
 * Immutable value holder; filters is typed Any, so an object of any type may be passed.
 */
package com.solroren.lm.wmsmobile.data.model_payload

data class CompanyDocumentPayload(
    val token: String,
    val limit: Int,
    val skip: Int,
    val order: String,
    val sortOrder: String,
    val cus_id: Int,
    val filters: Any
)
