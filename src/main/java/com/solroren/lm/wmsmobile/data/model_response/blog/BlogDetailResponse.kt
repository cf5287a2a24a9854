/*
 * Wraps a list of DetailBlog entries with a message and a numeric response code.
 */
package com.solroren.lm.wmsmobile.data.model_response.blog

data class BlogDetailResponse(
        val data: List<DetailBlog>,
        val message: String,
        val response_code: Int
)
