/*
 * Email description with sender, recipients and subject; data is untyped Any, bcc a list, cc one
 * string.
 */
package com.solroren.lm.wmsmobile.data.model_response

data class EmailSupport(
    val data: Any,
    val bcc: List<String>,
    val cc: String,
    val file_name: String,
    val from: String,
    val from_name: String,
    val subject: String,
    val to: String
)
