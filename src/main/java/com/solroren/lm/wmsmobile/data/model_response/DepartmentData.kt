/*
 * Immutable department record with code, name and id; status stays a plain string.
 */
package com.solroren.lm.wmsmobile.data.model_response

data class DepartmentData(
    val department_code: String,
    val department_name: String,
    val id: Int,
    val status: String
)
