/*
 * Immutable value that pairs a token with three integer ids, none of them nullable.
 */
package com.solroren.lm.wmsmobile.data.model_payload

data class  AttachmentFileDelete(
    val cus_id: Int,
    val file_id: Int,
    val id: Int,
    val token: String

)
