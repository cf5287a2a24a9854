/*
 * Holds the paging, sort, filter, role and export values for one request.
 */
package com.solroren.lm.wmsmobile.data.model_payload

/**
 * Unlike the requisition payload, every field here is required and non-null.
 */
data  class ProfileListPayload(
    val cus_id: Int,
    val filters: FilterProfile,
    val is_export: Boolean,
    val limit: Int,
    val order: String,
    val skip: Int,
    val sortOrder: String,
    val token: String,
    val user_role: Int,
    val is_user_by_dept: Boolean
)
