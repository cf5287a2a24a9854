/*
 * Holds a supporting document's short file name, full file name and file URL.
 */
package com.solroren.lm.wmsmobile.data.model_response.businesstrip

data class AttachmentSupportDocument(
    val file_name: String,
    val file_name_full: String,
    val file_url: String
)
