/*
 * Groups two ids, a token and a list of Tag models into one value.
 */
package com.solroren.lm.wmsmobile.data.model_payload

import com.solroren.lm.wmsmobile.data.model_response.task.Tag

data class AddTagPayload(
    val activity_id: Int,
    val id: Int,
    val tags: List<Tag>,
    val token: String
)
