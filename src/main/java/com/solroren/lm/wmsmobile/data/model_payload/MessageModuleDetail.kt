/*
 * Holds optional per-message fields such as dates, status, amounts, currency, month and year, and
 * any of them may be null.
 */
package com.solroren.lm.wmsmobile.data.model_payload

import java.io.Serializable

/**
 * Serializable, so it can travel inside a serialized MessageModule.
 */
data class MessageModuleDetail(
    val project_name: String?,
    val due_date: String?,
    val start_date: String?,
    val status: Int?,
    val code: String?,
    val date: String?,
    val type: String?,
    val active: String?,
    val end_date: String?,
    val total_amount: Double?,
    val travel_date: String?,
    val complete: String?,
    val currency: String?,
    val amount: Double?,
    val month: String?,
    val year: Int?
) : Serializable
