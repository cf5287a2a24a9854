/*
 * Wraps a required DataRevision list together with a message and response code.
 */
package com.solroren.lm.wmsmobile.data.model_response

data class RevisionResponse(
    val data: List<DataRevision>,
    val message: String,
    val response_code: Int
)
