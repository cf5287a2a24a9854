/*
 * Describes an announcement attachment; only file_name may be null.
 */
package com.solroren.lm.wmsmobile.data.model_response

data class AttachmentAnnouncement(
    val file_name: String?,
    val file_name_real: String,
    val id: Int,
    val url: String,
    val isDeleteable: Boolean
)
