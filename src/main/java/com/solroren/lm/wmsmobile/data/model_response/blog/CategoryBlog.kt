/*
 * Pairs a blog category's integer id with its name.
 */
package com.solroren.lm.wmsmobile.data.model_response.blog

data class CategoryBlog(
    val id: Int,
    val name: String
)
