/*
 * Holds one task comment and its author; only its id, text, attachment, type and like fields can
 * change in place.
 */
package com.solroren.lm.wmsmobile.data.model

data class TaskComment(
    var commentId: Int,
    var commentDesc: String,
    var commentAttachment: String,
    var type: String,
    val memberId: Int,
    val memberName: String,
    val memberEmail: String,
    val memberPhoto: String,
    val submitDate: String,
    val isHistory: Boolean,
    var isLiked: Boolean,
    var likedCount: Int,
)
