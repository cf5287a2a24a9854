/*
 * Holds the same attachment ids, file name and URL as AttachmentBusinessTrip, but as a
 * Serializable type.
 */
package com.solroren.lm.wmsmobile.data.model_response.businesstrip

import java.io.Serializable

data class BitAttachmentData(
    val bit_detail_id: Int,
    val cus_id: Int,
    val file_name: String,
    val id: Int,
    val url: String
):Serializable
