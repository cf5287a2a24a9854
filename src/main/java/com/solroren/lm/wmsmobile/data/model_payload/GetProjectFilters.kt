/*
 * Filter criteria of id, privacy and owner lists plus a title, every field accepting null.
 */
package com.solroren.lm.wmsmobile.data.model_payload

data class GetProjectFilters(
    val id: List<Int>?,
    val privacy: List<String>?,
    val owner: List<Int>?,
    val title: String?,
)
