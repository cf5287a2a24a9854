/*
 * Holds blog filter criteria: a list of statuses, an English title and a list of category names.
 */
package com.solroren.lm.wmsmobile.data.model_payload

data class FilterBlog(
    val status: List<String>,
    val title_en: String,
    val categories:List<String>
)
