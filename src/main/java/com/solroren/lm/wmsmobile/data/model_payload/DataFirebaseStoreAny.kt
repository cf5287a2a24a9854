/*
 * Pairs a task response with a string path as one immutable value.
 */
package com.solroren.lm.wmsmobile.data.model_payload

import com.solroren.lm.wmsmobile.data.model_response.task.DataTaskResponse

data class DataFirebaseStoreAny(
    val data: DataTaskResponse,
    val path: String
)
