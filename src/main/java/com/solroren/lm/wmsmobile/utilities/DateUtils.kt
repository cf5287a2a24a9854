package com.solroren.lm.wmsmobile.utilities

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date

object DateUtils {

    /**
     * Re-formats [date] from [fromFormat] to [toFormat] in the device's zone and locale. Text after
     * the parsed part is ignored, so a "yyyy-MM-dd HH:mm:ss" value can be read as "yyyy-MM-dd".
     * Null when the date is null or does not match [fromFormat].
     */
    fun parse(date: String?, fromFormat: String, toFormat: String): String? {
        val parsed = parseDate(date, fromFormat) ?: return null
        return SimpleDateFormat(toFormat).format(parsed)
    }

    /** Reads a time of day, "HH:mm" unless another [format] is given; null when it does not match. */
    fun mTimestamp(text: String, format: String? = null): Date? = parseDate(text, format ?: "HH:mm")

    private fun parseDate(date: String?, format: String): Date? {
        if (date.isNullOrEmpty()) return null
        return try {
            SimpleDateFormat(format).parse(date)
        } catch (e: ParseException) {
            null
        }
    }
}
