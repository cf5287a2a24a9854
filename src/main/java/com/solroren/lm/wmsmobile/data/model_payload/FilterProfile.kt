/*
 * Wraps one optional profile-status filter, which Gson writes under the key status.
 */
package com.solroren.lm.wmsmobile.data.model_payload

data class FilterProfile(
    val status:FilterProfileStatus?
)
