/*
 * Both token and leave_id may be null, but cus_id is a non-null string here.
 */
package com.solroren.lm.wmsmobile.data.model_payload

data class DetailLeavePayload(
    val token:      String?,
    val leave_id:   String?,
    val cus_id:     String
)
