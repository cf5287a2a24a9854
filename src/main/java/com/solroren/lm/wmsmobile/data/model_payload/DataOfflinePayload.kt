/*
 * Groups ten non-null string fields for one record, with latitude, longitude and datetime kept as
 * text rather than numbers.
 */
package com.solroren.lm.wmsmobile.data.model_payload

data class DataOfflinePayload(
    val timezone: String,
    val timezone_id: String,
    val remark: String,
    val location: String,
    val lat: String,
    val long: String,
    val datetime: String,
    val file: String,
    val category: String,
    val attachment: String
)
