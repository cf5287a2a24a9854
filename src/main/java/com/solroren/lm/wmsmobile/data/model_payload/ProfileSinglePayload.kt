/*
 * Pairs a token with the u_id of a single profile.
 */
package com.solroren.lm.wmsmobile.data.model_payload

data  class ProfileSinglePayload(
    val token: String,
    val u_id: Int
)
