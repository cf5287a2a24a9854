/*
 * Carries a token, a cus_id string and a list of DataOfflinePayload records.
 */
package com.solroren.lm.wmsmobile.data.model_payload

data class OfflineRecordPayload(
    val token: String,
    val cus_id: String,
    val data: List<DataOfflinePayload>,
)
