/*
 * Bundles token, cus_id, paging, ordering, FilterVisit filters, a tab_value and a my_visit flag;
 * only skip may be null.
 */
package com.solroren.lm.wmsmobile.data.model_payload

data class VisitPayload(
    val token: String,
    val cus_id:Int,
    val limit:Int,
    val skip:Int?,
    val order: String,
    val sortOrder:String,
    val filters: FilterVisit,
    val tab_value:Int,
    val my_visit:Boolean
)
