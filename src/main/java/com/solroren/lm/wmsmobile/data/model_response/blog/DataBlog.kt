/*
 * Element type of BlogCategoryResponse.data, pairing a capitalized Name field with an integer id.
 */
package com.solroren.lm.wmsmobile.data.model_response.blog

data class DataBlog(
    val Name: String,
    val id: Int
)
