/*
 * Plain value holder for one visit row from a response, with data-class equality and copy over all
 * twelve fields.
 */
package com.solroren.lm.wmsmobile.data.model_response

data class DataVisit(
    val created_at: String,
    val end_date: String,
    val id: Int,
    val location_id: Int,
    val site_name: String,
    val start_date: String,
    val status: String,
    val title: String,
    val work_instruction: String,
    val requester_name: String,
    var is_selected: Boolean,
    var tab_value: String
)
