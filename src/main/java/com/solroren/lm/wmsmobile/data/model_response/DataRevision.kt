package com.solroren.lm.wmsmobile.data.model_response

/**
 * Data item class for data revision
 */
data class DataRevision (
    val account_id: Int,
    val approved_date: Any,
    val approved_note: String,
    val approved_status: Int,
    val created_at: String,
    val name: String,
    val position: String
)
