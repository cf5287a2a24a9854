/*
 * Immutable value holder for one visit's detail, adding account, customer, city and coordinate
 * fields to those of a visit row.
 */
package com.solroren.lm.wmsmobile.data.model_response

data class DataVisitDetail(
    val account_id: Int,
    val city: String,
    val created_at: String,
    val cus_id: Int,
    val end_date: String,
    val id: Int,
    val lat: String,
    val location_id: Int,
    val long: String,
    val radius: Int,
    val site_name: String,
    val start_date: String,
    val status: String,
    val title: String,
    val u_name: String,
    val requester_name: String,
    val work_instruction: String
)
