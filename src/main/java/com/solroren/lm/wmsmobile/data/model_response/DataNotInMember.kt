package com.solroren.lm.wmsmobile.data.model_response

/**
 * Data class for a user not in member
 */
data class DataNotInMember (
    val account_id: Int,
    val employeeName: String,
    val u_image: String,
    val u_name: String
)
