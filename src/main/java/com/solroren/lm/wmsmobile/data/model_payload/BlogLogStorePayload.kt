/*
 * Immutable value holding blog_id and open_by integers plus an open_from string, none of them
 * nullable.
 */
package com.solroren.lm.wmsmobile.data.model_payload

data class BlogLogStorePayload(
    val blog_id: Int,
    val open_by: Int,
    val open_from: String
)
