/*
 * Mutable response record holding an attachment id and two file-related strings.
 */
package com.solroren.lm.wmsmobile.data.model_response.businesstrip

data class VerifiedAttachmentBusinessTrip(
    var id: Int,
    var file: String,
    var file_url: String
    )
