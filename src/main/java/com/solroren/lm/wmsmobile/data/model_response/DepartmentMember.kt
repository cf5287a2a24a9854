/*
 * Links a customer id to one department by its id, code and name.
 */
package com.solroren.lm.wmsmobile.data.model_response

data class DepartmentMember(
    val cus_id: Int,
    val department_code: String,
    val department_name: String,
    val id: Int
)
