/*
 * Carries a list of DataDocument records with message, response code and totalRecords count.
 */
package com.solroren.lm.wmsmobile.data.model_response

data class CompanyDocumentResponse
(
    val data: List<DataDocument>,
    val message: String,
    val response_code: Int,
    val totalRecords: Int
)
