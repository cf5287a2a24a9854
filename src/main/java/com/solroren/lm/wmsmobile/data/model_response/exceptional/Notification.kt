/*
 * Notification title and body plus a click_action string, all non-null.
 */
package com.solroren.lm.wmsmobile.data.model_response.exceptional

data class Notification(
    val body: String,
    val title: String,
    val click_action: String
)
