/*
 * Bundles the integer ids, token and member type string sent to edit a member.
 */
package com.solroren.lm.wmsmobile.data.model_payload

data class EditMemberPayload(
    val account_id: Int,
    val cus_id: Int,
    val id: Int,
    val token: String,
    val type_member: String
)
