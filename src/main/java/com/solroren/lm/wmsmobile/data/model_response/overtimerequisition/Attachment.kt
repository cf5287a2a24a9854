/*
 * Without SerializedName, Gson matches JSON keys to these snake_case property names.
 */
package com.solroren.lm.wmsmobile.data.model_response.overtimerequisition

data class Attachment(
    val file_name: String,
    val id: Int,
    val warrant_overtime_id: Int
)
