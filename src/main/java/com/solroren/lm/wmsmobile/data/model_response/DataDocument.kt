/*
 * Holds one document record; every field is read-only except is_request_download, a String that
 * callers can change in place.
 */
package com.solroren.lm.wmsmobile.data.model_response

data class DataDocument(
    val file: String,
    val created_at: String,
    val cus_id: Int,
    val department: String,
    val description: String,
    val directory_name: String,
    val file_name: String,
    val file_url: String,
    val id: Int,
    val name: String,
    val u_name: String,
    var is_request_download: String)
