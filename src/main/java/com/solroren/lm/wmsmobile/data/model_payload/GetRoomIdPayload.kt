/*
 * Wraps a single Int id, so data class equality compares only that id.
 */
package com.solroren.lm.wmsmobile.data.model_payload

data class GetRoomIdPayload(
    val id:Int
)
