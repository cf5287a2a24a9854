/*
 * Pairs an integer cus_id with a cus_name string, and data-class equality compares both fields.
 */
package com.solroren.lm.wmsmobile.data.model_response

data class BranchMember(
    val cus_id: Int,
    val cus_name: String
)
