/*
 * Holds a token, a customer id, a get-all flag, and filters on company list, department list and
 * name.
 */
package com.solroren.lm.wmsmobile.data.model_payload

data class EmployeeNotInPayload (
    val token: String,
    val cus_id: Int,
    val get_all:  Boolean,
    val filter_company: List<String>,
    val filter_department: List<String>,
    val filter_name: String
)
