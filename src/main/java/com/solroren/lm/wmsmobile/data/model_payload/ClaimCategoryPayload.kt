/*
 * Pairs a customer id and a token, both as mutable strings.
 */
package com.solroren.lm.wmsmobile.data.model_payload

data class ClaimCategoryPayload (
    var cus_id : String,
    var token : String
)
