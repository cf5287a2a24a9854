/*
 * Bundles one claim detail record with its category name as one immutable value.
 */
package com.solroren.lm.wmsmobile.data.model_event

import com.solroren.lm.wmsmobile.data.model_payload.DataClaimDetailPayload

data class SubAddClaimEvent(
        val data: DataClaimDetailPayload,
        val categoryName: String
)
