/*
 * Minimal id and name pair, compared by value through generated data-class equality.
 */
package com.solroren.lm.wmsmobile.data.model_response.task

data class DataOwnerList(
    val id: Int,
    val name: String
)
