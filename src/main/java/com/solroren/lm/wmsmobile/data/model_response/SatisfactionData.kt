/*
 * Flat satisfaction record: score, remark, status, platform and account, with created_at and
 * date_of_string kept as strings.
 */
package com.solroren.lm.wmsmobile.data.model_response

data class SatisfactionData(
    val account_id: Int,
    val created_at: String,
    val date_of_string: String,
    val id: Int,
    val platform: String,
    val remark: String,
    val score: Int,
    val status: Int
)
