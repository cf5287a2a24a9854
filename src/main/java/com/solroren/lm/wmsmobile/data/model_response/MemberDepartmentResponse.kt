/*
 * Wraps a reply that lists DataMemberDepartment entries, with a message and response code.
 */
package com.solroren.lm.wmsmobile.data.model_response

data class MemberDepartmentResponse(
    val `data`: List<DataMemberDepartment>,
    val message: String,
    val response_code: Int
)
