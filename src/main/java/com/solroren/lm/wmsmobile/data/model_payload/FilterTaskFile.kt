/*
 * Wraps a non-null list of type strings as a filter payload.
 */
package com.solroren.lm.wmsmobile.data.model_payload

data class FilterTaskFile(
    val type:List<String>
)
