/*
 * Immutable data class holding three strings: file_name, room_id and token.
 */
package com.solroren.lm.wmsmobile.data.model_payload

data class DeleteFileChatPayload(val file_name : String,
                                 val room_id : String,
                                 val token : String
)
