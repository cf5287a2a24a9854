/*
 * Immutable value where token, cus_id and filters may be null, but the other four fields may not.
 */
package com.solroren.lm.wmsmobile.data.model_payload

data class BlogListPayload(
    val token: String?,
    val cus_id: Int?,
    val limit: Int,
    val skip: Int,
    val order: String,
    val sortOrder: String,
    val filters: FilterBlog?
)
