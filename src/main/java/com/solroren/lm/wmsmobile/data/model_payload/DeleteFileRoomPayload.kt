/*
 * Immutable data class holding two strings: file_name and token.
 */
package com.solroren.lm.wmsmobile.data.model_payload

data class DeleteFileRoomPayload(val file_name : String,
                                 val token : String
)
