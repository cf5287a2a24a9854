/*
 * Immutable record whose from, to and created_at values stay plain Strings.
 */
package com.solroren.lm.wmsmobile.data.model_response

data class DataVersion(
    val created_at: String,
    val from: String,
    val id: Int,
    val message: String,
    val to: String,
    val type: String
)
