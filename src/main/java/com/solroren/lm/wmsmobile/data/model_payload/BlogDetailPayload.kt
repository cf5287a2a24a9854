/*
 * Wraps a single integer id in an immutable data class value.
 */
package com.solroren.lm.wmsmobile.data.model_payload

data class  BlogDetailPayload(
    val id: Int
)
