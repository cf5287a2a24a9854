/*
 * Holds one trip record with its attachments, route, dates, transport and domestic and
 * international day and night rates with their currencies, and can be Java-serialized as a whole.
 */
package com.solroren.lm.wmsmobile.data.model_response.businesstrip

import java.io.Serializable

/**
 * Serializing writes the attachments list too, so each BitAttachmentData must also be Serializable
 * or writing fails. Dates stay as unparsed Strings. The data class compares and copies by all
 * constructor properties.
 */
data class BitDetailData(val attachments: List<BitAttachmentData>, val bit_departure: String, val bit_destination: String, val bit_document: Boolean,
                         val bit_document_real: Boolean, val bit_id: Int, val bit_return_date: String, val bit_transportation: Int,
                         val bit_travel_date: String, val bit_type: String, val created_at: String, val created_by: Int, val default_currency: String,
                         val domestic_day_currency: String, val domestic_day_rate: Float, val domestic_night_currency: String,
                         val domestic_night_rate: Float, val file_url: String, val id: Int, val international_day_currency: String,
                         val international_day_rate: Float, val international_night_currency: String, val international_night_rate: Float,
                         val transportation_code: String, val transportation_name: String) : Serializable
