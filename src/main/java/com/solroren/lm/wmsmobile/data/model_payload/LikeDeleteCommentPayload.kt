/*
 * Names one comment by token plus customer, comment and project ids; none are nullable.
 */
package com.solroren.lm.wmsmobile.data.model_payload

data class LikeDeleteCommentPayload(
    val token:String,
    val cus_id:Int,
    val comment_id:Int,
    val project_id:Int
)
