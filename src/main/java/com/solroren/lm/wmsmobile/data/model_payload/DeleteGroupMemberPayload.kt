/*
 * Holds a list of integer members and a room_id string, with no token.
 */
package com.solroren.lm.wmsmobile.data.model_payload

data class DeleteGroupMemberPayload(val members : List<Int>,
                                    val room_id : String
)
