/*
 * Immutable data class grouping a token string with cus_id, id and column_id integers.
 */
package com.solroren.lm.wmsmobile.data.model_payload

data class DeleteColumnPayload(val token : String,
                               val cus_id : Int,
                               val id : Int,
                               val column_id : Int
)
