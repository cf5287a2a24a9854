/*
 * Combines cus_id, id and token with a required, non-null FilterTag filters value.
 */
package com.solroren.lm.wmsmobile.data.model_payload

data class GetSuggestionTagsPayload(
    val cus_id:Int,
    val filters:FilterTag,
    val id: Int,
    val token:String
)
