/*
 * Lightweight id and title pair with value-based equality from the data class.
 */
package com.solroren.lm.wmsmobile.data.model_response.task

data class DataProjectList(
    val id: Int,
    val title: String
)
