/*
 * Holds one attachment's file name and path as two plain strings.
 */
package com.solroren.lm.wmsmobile.data.model_response

data class AttachmentSummary(
    val filename: String,
    val filepath: String
)
