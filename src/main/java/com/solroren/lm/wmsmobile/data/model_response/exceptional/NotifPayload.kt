/*
 * Pairs DataNotif data and a Notification with a token and an untyped to value.
 */
package com.solroren.lm.wmsmobile.data.model_response.exceptional

data class NotifPayload(
        val data: DataNotif,
        val notification: Notification,
        val to: Any,
        val token: String
)
