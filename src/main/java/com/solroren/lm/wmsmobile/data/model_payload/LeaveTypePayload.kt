/*
 * Groups a token, cus_id, account_id and two flags; every field is nullable.
 */
package com.solroren.lm.wmsmobile.data.model_payload

data class LeaveTypePayload(
    val token:String?,
    val dropdown:Boolean?,
    val cus_id:String?,
    val with_carry_forward:Boolean?,
    val account_id:Int?
)
