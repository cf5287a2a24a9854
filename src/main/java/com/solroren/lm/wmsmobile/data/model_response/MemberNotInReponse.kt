/*
 * Models a reply holding DataNotInMember rows, branch and department lists, a count, a message and
 * a response code.
 */
package com.solroren.lm.wmsmobile.data.model_response

data class MemberNotInReponse(
    val `data`: List<DataNotInMember>,
    val branch_list: List<BranchMember>,
    val department_list: List<DepartmentMember>,
    val count: Int,
    val message: String,
    val response_code: Int
)
