package com.solroren.lm.wmsmobile.data.model_response.chat

import java.io.Serializable

/**
 * A mentioned member; the message text holds account_id where name is shown. Serializable like
 * the DataMessage that carries it.
 */
data class MentionData(
    val account_id: Int,
    val name: String
): Serializable {
    /** [text] with each "@" + account_id not followed by more digits turned into "@" + the name without spaces. */
    fun shownIn(text: String): String = text.replace(Regex("@$account_id(?!\\d)")) { "@" + name.replace(" ", "") }
}
