/*
 * Pairs a movement's type and column id with an activity list that may be null.
 */
package com.solroren.lm.wmsmobile.data.model_response.task

import com.solroren.lm.wmsmobile.data.model_payload.DataActivityPayload

data class DataMovementFirebase(
    val activities: List<DataActivityPayload>?,
    val column_id: String,
    val id: String,
    val type: String
)
