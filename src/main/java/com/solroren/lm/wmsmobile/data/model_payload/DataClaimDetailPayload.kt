/*
 * Claim detail line whose fields are all nullable and mutable, with detail_value kept as a String.
 */
package com.solroren.lm.wmsmobile.data.model_payload

data class DataClaimDetailPayload(
    var claim_category_id: Int?,
    var detail_date: String?,
    var currency_code: String?,
    var detail_value: String?,
    var detail_description: String?,
    var detail_doc_file: String?)
