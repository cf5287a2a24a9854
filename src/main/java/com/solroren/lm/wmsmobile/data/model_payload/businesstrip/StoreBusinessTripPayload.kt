/*
 * Holds what is needed to store a business trip: a description, its detail items and request
 * metadata such as customer, app name and token.
 */
package com.solroren.lm.wmsmobile.data.model_payload.businesstrip

import com.solroren.lm.wmsmobile.data.model_response.businesstrip.BusinessTripItem

/**
 * id and is_revise are the only nullable fields, so callers may omit them, while detail reuses the
 * response model BusinessTripItem for its entries.
 */
data class StoreBusinessTripPayload(val app_name: String,
                                    val bit_description: String,
                                    val cus_id: Int,
                                    val detail: List<BusinessTripItem>,
                                    val email_url : String,
                                    val id: String?,
                                    val is_revise: Boolean?,
                                    val token: String)
