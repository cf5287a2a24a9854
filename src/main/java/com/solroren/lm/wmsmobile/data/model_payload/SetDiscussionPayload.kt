/*
 * Holds id, message and token; parent_id is nullable, so it may be null.
 */
package com.solroren.lm.wmsmobile.data.model_payload

data class SetDiscussionPayload(val id: Int, val message: String, val parent_id: Int?, val token: String)
