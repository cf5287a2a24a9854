/*
 * Pairs a non-null integer id with a token string.
 */
package com.solroren.lm.wmsmobile.data.model_payload

data class FavoriteProjectPayload(
        val id: Int,
        val token: String
)
