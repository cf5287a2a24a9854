/*
 * Repeats every DataMember field and adds department_id and u_position, without extending
 * DataMember.
 */
package com.solroren.lm.wmsmobile.data.model_response

data class DataMemberDepartment(
    val account_id: Int,
    val cus_id: Int,
    val department_id: Int,
    val email: String,
    val firebase_token: String,
    val mem_id: Int,
    val mem_name: String,
    val mem_nip: String,
    val u_position: String)
