/*
 * Holds two untyped nullable values, change_data and new, with no type checks.
 */
package com.solroren.lm.wmsmobile.data.model_payload

data class DataFirebaseNewChange(
    val change_data: Any?,
    val new: Any?
)
