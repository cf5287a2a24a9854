/*
 * Holds a task member's fixed identity fields plus a mutable type and three boolean flags.
 */
package com.solroren.lm.wmsmobile.data.model

data class TaskMember(
    val memberId: Int,
    val memberName: String,
    val memberEmail: String,
    val memberPhoto: String,
    var memberType: String,
    var isSelected: Boolean,
    var isOwner: Boolean,
    var isMore: Boolean,
)
