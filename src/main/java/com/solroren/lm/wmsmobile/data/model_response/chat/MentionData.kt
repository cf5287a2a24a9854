package com.solroren.lm.wmsmobile.data.model_response.chat

import java.io.Serializable

/**
 * A mentioned member; the message text holds account_id where name is shown. Serializable like
 * the DataMessage that carries it.
 */
data class MentionData(
    val account_id: Int,
    val name: String
): Serializable
