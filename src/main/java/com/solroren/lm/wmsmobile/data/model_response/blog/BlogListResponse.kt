/*
 * Wraps a list of DetailBlog posts with a message, a response code and a separate totalRecords
 * count.
 */
package com.solroren.lm.wmsmobile.data.model_response.blog

data class BlogListResponse(
        val `data`: List<DetailBlog>,
        val message: String,
        val response_code: Int,
        val totalRecords : Int
)
