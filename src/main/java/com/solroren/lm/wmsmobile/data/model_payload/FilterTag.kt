/*
 * Wraps a single non-null tag string as a filter payload.
 */
package com.solroren.lm.wmsmobile.data.model_payload

data class FilterTag(
    val tag:String
)
