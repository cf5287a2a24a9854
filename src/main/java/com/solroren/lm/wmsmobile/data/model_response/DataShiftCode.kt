/*
 * Immutable shift schedule record with no logic of its own.
 */
package com.solroren.lm.wmsmobile.data.model_response

/**
 * Hours stay unparsed Strings, and late_type is Any, so it accepts any type.
 */
data class DataShiftCode(
    val cus_id: Int,
    val hour_end: String,
    val hour_start: String,
    val late_hour: String,
    val late_type: Any,
    val min_overtime_hour: String,
    val overtime_start: String,
    val shift: String,
    val shift_code: String,
    val shift_id: Int,
    val start_work_hour: String,
    val work_day: String
)
