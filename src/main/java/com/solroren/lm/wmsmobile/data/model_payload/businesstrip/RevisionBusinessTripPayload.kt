/*
 * Groups the values for a business-trip revision request, including the trip token, approver id
 * and note, into one immutable value; every field is non-null, so callers must supply all of them.
 */
package com.solroren.lm.wmsmobile.data.model_payload.businesstrip

data class RevisionBusinessTripPayload(val app_name: String,
                                       val approved_by: Int,
                                       val bit_token: String,
                                       val cus_id: Int,
                                       val email_url : String,
                                       val note: String,
                                       val token: String)
