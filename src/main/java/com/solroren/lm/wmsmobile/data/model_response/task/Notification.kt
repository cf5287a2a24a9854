/*
 * Holds the title, body, thumbnail and click action of a notification.
 */
package com.solroren.lm.wmsmobile.data.model_response.task

data class Notification(
    val body: String,
    val click_action: String,
    val thumbnail: String,
    val title: String
)
