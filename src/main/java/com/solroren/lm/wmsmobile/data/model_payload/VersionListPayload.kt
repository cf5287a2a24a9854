/*
 * Carries the paging values (limit, skip) and ordering values for a version list request, with no
 * token.
 */
package com.solroren.lm.wmsmobile.data.model_payload

data class VersionListPayload(
    val type:String,
    val limit:Int,
    val order:String,
    val skip:Int,
    val sort_order:String

)
