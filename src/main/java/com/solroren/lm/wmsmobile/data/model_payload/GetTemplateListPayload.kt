package com.solroren.lm.wmsmobile.data.model_payload

/**
 * Body of task-management/position-list; the token is the only field sent.
 */
data class GetTemplateListPayload(
    val token: String
)
