package com.solroren.lm.wmsmobile.data.model_payload

/**
 * Payload SetNotificationRoom
 */
data class SetNotificationRoomPayload(
    /* Allow Notification */
    val allow_notification: Boolean,

    /* Room Id */
    val room_id: String
)
