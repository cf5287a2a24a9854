/*
 * Holds token, cus_id, paging and ordering for a work shift request; here filters may be null but
 * skip may not.
 */
package com.solroren.lm.wmsmobile.data.model_payload

data class WorkShiftPayload(
    val token: String,
    val limit: Int,
    val skip: Int,
    val order: String,
    val sortOrder: String,
    val cus_id: Int,
    val filters: FilterWorkShift?

)
