/*
 * Holds suggested tags as a list of Tag with a message and response code.
 */
package com.solroren.lm.wmsmobile.data.model_response.task

data class GetSuggestionTagResponse(
    val `data`: List<Tag>,
    val message: String,
    val response_code: Int
)
