/*
 * Immutable record of one attached file, with its ids, file name and URL.
 */
package com.solroren.lm.wmsmobile.data.model_response.businesstrip

data class AttachmentBusinessTrip(
    val bit_detail_id: Int,
    val cus_id: Int,
    val file_name: String,
    val id: Int,
    val url: String
)
