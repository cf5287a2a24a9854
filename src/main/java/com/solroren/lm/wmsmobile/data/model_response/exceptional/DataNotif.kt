/*
 * Immutable record of eleven notification identifiers and flags. Every field is a String except
 * request_status.
 */
package com.solroren.lm.wmsmobile.data.model_response.exceptional

/**
 * request_status is the only Int, so numeric comparisons need no parsing.
 */
data class DataNotif(
    val request_id : String,
    val request_status : Int,
    val submission_type : String,
    val user_type : String,
    val comment_id : String,
    val cus_id : String,
    val parent_id : String,
    val project_id : String,
    val room_id : String,
    val message_id : String,
    val account_id : String
)
