package com.solroren.lm.wmsmobile.data.model_response

/**
 * Data item class for data offline
 */
data class DataOfflineResponse(
    val file: Any,
    val datetime: String,
    val in_area: String,
    val lat: String,
    val location: String,
    val long: String,
    val phone_number1: String,
    val phone_number2: String,
    val remark: String,
    val site_id: String,
    val status: String,
    val status_message: String,
    val timezone: String,
    val timezone_id: String
)
