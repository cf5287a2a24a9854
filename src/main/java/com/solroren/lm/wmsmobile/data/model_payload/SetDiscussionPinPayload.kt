/*
 * Carries discussion_id, id and token; pinned is typed as String, not Boolean.
 */
package com.solroren.lm.wmsmobile.data.model_payload

data class SetDiscussionPinPayload(val discussion_id: Int, val id: Int, val pinned: String, val token: String)
