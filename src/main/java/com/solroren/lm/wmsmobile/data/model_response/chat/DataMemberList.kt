/*
 * Holds one member list entry as immutable values; all six fields are non-null.
 */
package com.solroren.lm.wmsmobile.data.model_response.chat

data class DataMemberList(
    val AccountID: Int,
    val AllowNotification: Boolean,
    val LastReadMessageID: String,
    val Status: String,
    val image_url: String,
    val name: String
)
