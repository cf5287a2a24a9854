/*
 * Describes one access row of an announcement: the department it reaches, by id, code and name,
 * plus audit fields.
 */
package com.solroren.lm.wmsmobile.data.model_response

data class AccessAnnouncement(
    val announcement_id: Int,
    val created_at: String,
    val created_by: Int,
    val cus_id: Int,
    val deleted_at: Any,
    val deleted_by: Any,
    val department_code: String,
    val department_id: Int,
    val department_name: String,
    val id: Int,
    val status: String,
    val updated_at: String,
    val updated_by: Int
)
