/*
 * Holds one exception record: its description, first and last locations, and attachment list. Its
 * date, start and end, type id and name, and start and end latitude and longitude are nullable. As
 * a data class it gets value equality and copy.
 */
package com.solroren.lm.wmsmobile.data.model_payload

data class ExcData (
    val attachments: List<String>,
    val exc_date: String?,
    val exc_description: String,
    val exc_end: String?,
    val exc_first_location: String,
    val exc_last_location: String,
    val exc_start: String?,
    val exc_type_id: Int?,
    val exc_type_name: String?,
    val start_lat: Double?,
    val start_long: Double?,
    val end_lat: Double?,
    val end_long: Double?
)
