/*
 * Gathers the parameters for a leave-list query, with paging by limit and skip plus sort settings.
 */
package com.solroren.lm.wmsmobile.data.model_payload

import com.google.gson.annotations.SerializedName

/**
 * All fields may be null, and only filters has an explicit JSON key.
 */
data class LeaveListPayload(
    val token : String?,
    val cus_id : String?,
    val index_status :  List<String>?,
    val limit :  Int?,
    val skip :  Int?,
    val order :  String?,
    val sortOrder :  String?,
    @SerializedName("filters")
    val filters: FilterLeaves?
)
