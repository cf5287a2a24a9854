/*
 * Holds a result with an untyped error value, an integer success field and a URL string.
 */
package com.solroren.lm.wmsmobile.data.model_response

data class Data
(
    val error: Any,
    val success: Int,
    val url: String
)
