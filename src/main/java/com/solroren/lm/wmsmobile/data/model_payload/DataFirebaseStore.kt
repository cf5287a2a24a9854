/*
 * Pairs a required DataActivityFirebasePayload with a required path string.
 */
package com.solroren.lm.wmsmobile.data.model_payload

data class DataFirebaseStore(
    val data: DataActivityFirebasePayload,
    val path: String
)
