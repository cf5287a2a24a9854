/*
 * Holds one approver's account, customer and display name fields.
 */
package com.solroren.lm.wmsmobile.data.model_response.exceptional

data class Approvers(
    val account_id: Int,
    val cus_id: Int,
    val employeeName: String,
    val u_image: String,
    val u_name: String
)
