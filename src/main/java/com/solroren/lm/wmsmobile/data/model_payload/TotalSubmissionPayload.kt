/*
 * A plain class rather than a data class, so instances compare by identity and have no generated
 * copy.
 */
package com.solroren.lm.wmsmobile.data.model_payload

class TotalSubmissionPayload (
    val token:String,
    val cus_id:Int,
)
