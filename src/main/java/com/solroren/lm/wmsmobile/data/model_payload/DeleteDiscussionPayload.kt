/*
 * Immutable data class holding discussion_id and id integers plus a token string.
 */
package com.solroren.lm.wmsmobile.data.model_payload

data class DeleteDiscussionPayload(val discussion_id : Int,
                              val id : Int,
                              val token : String
)
