/*
 * Pairs a token and cus_id with a directory string for a zip archive request.
 */
package com.solroren.lm.wmsmobile.data.model_payload

data class ZipArchivePayload(
    val token:String,
    val cus_id:Int,
    val directory:String

)
