/*
 * Email envelope: sender, subject and file name are typed Strings.
 */
package com.solroren.lm.wmsmobile.data.model_response.exceptional

/**
 * data, bcc, cc and to are Any, accepting any object.
 */
data class EmailPayload(
    val data: Any,
    val bcc: Any,
    val cc: Any,
    val file_name : String,
    val from : String,
    val from_name : String,
    val subject : String,
    val to: Any
)
