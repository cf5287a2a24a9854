/*
 * Holds one blog post's details as an immutable value, with parallel title, slug, content,
 * highlight and meta description fields suffixed en, id and th, and dates kept as raw strings.
 */
package com.solroren.lm.wmsmobile.data.model_response.blog

/**
 * Every property is non-null, but arrCategory, arrCusId and the customer_visibility elements are
 * typed Any, so callers must check their runtime type before use; equals and copy compare and copy
 * all properties.
 */
data class DetailBlog (
    val arrCategory: Any,
    val arrCusId: Any,
    val author: String,
    val author_name: String,
    val categories: String,
    val category: List<CategoryBlog>,
    val content_en: String,
    val content_id: String,
    val content_th: String,
    val created_at: String,
    val customer_visibility: List<Any>,
    val featured_image: String,
    val highlight_en: String,
    val highlight_id: String,
    val highlight_th: String,
    val id: Int,
    val meta_description_en: String,
    val meta_description_id: String,
    val meta_description_th: String,
    val publish_on: String,
    val read_estimation: Int,
    val slug_en: String,
    val slug_id: String,
    val slug_th: String,
    val status: String,
    val status_blog: String,
    val tag: String,
    val title_en: String,
    val title_id: String,
    val title_th: String,
    val token: String,
    val total_view: Int,
    val visibility: String
)
