/*
 * Holds a server reply that carries a message, a numeric response code and a url.
 */
package com.solroren.lm.wmsmobile.data.model_response

data class ZipArchiveResponse (
    val message: String,
    val response_code: Int,
    val url: String
)
