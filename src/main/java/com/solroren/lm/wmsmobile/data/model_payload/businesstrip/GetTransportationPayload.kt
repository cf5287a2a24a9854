/*
 * Bundles a customer id, two ordering strings, an export flag and a token into one immutable
 * request value.
 */
package com.solroren.lm.wmsmobile.data.model_payload.businesstrip

data class GetTransportationPayload(val cus_id: Int,
                               val is_export: Boolean,
                               val order: String,
                               val sortOrder: String,
                               val token: String)
