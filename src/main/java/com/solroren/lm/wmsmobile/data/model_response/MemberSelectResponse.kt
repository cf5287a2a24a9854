/*
 * Models a reply with DataMember rows, a message, a response code and a totalContract figure.
 */
package com.solroren.lm.wmsmobile.data.model_response

data class MemberSelectResponse(
    val `data`: List<DataMember>,
    val message: String,
    val response_code: Int,
    val totalContract: Int
)
