/*
 * All five fields are required; from, to and date are kept as unparsed strings.
 */
package com.solroren.lm.wmsmobile.data.model_payload

data class GetRatePayload(
        val token:String,
        val cus_id:Int,
        val from:String,
        val to:String,
        val date:String
)
