/*
 * Paging and sorting parameters; filters is typed Any, so any object can be passed.
 */
package com.solroren.lm.wmsmobile.data.model_payload

data class AnnouncementPayload  (
    val token : String?,
    val limit: Int,
    val skip: Int?,
    val order: String,
    val sortOrder: String,
    val cus_id: String?,
    val filters: Any
)
