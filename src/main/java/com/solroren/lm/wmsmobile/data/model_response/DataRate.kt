package com.solroren.lm.wmsmobile.data.model_response

/**
 * Data rate for exchange data class
 */
data class DataRate (
    val date: String,
    val from: String,
    val rate: Double,
    val to: String
)
