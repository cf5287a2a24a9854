/*
 * Bundles platform and remark text with integer score and status fields together.
 */
package com.solroren.lm.wmsmobile.data.model_payload

data class SatisfactionCreatePayload (
    val platform: String,
    val remark: String,
    val score: Int,
    val status: Int,
)
