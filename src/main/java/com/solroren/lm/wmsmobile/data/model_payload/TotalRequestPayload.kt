/*
 * Groups token, cus_id and index_status, none of them nullable or validated here.
 */
package com.solroren.lm.wmsmobile.data.model_payload

data class TotalRequestPayload (
    val token:String,
    val cus_id:Int,
    val index_status:Int
)
