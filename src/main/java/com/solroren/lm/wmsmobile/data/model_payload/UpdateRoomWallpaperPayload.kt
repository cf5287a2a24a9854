/*
 * Three required, non-null String values: room_id, upload_from and url_wallpaper.
 */
package com.solroren.lm.wmsmobile.data.model_payload

data class UpdateRoomWallpaperPayload(
    val room_id: String,
    val upload_from: String,
    val url_wallpaper: String
)
