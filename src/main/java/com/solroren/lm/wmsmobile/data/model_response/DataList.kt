/*
 * Pairs an account with its department; the mutable isSelected flag starts false.
 */
package com.solroren.lm.wmsmobile.data.model_response

data class DataList(
    val account_id: Int,
    val u_name: String,
    val department_name: String,
    val department_id: Int,
    var isSelected: Boolean = false)
