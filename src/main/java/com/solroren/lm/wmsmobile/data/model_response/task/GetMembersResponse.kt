/*
 * Holds assignee and member id lists, member details, a message and a response code.
 */
package com.solroren.lm.wmsmobile.data.model_response.task

data class GetMembersResponse(
    val assignees: List<Int>,
    val member_detail: List<MemberDetail>,
    val members: List<Int>,
    val message: String,
    val response_code: Int
)
