/*
 * Wraps a single platform string in an immutable data class value.
 */
package com.solroren.lm.wmsmobile.data.model_payload

data class SatisfactionCheckPayload(
    val platform: String
)
