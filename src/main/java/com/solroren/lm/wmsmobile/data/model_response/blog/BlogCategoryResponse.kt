/*
 * Wraps a list of DataBlog entries with a message and a numeric response code.
 */
package com.solroren.lm.wmsmobile.data.model_response.blog

data class BlogCategoryResponse(
        val data: List<DataBlog>,
        val message: String,
        val response_code: Int
)
