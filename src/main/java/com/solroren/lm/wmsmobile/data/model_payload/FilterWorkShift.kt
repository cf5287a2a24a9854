/*
 * Groups two nullable FilterWorkShiftModel conditions that Gson maps to the JSON keys date_time
 * and shift_code.
 */
package com.solroren.lm.wmsmobile.data.model_payload

import com.google.gson.annotations.SerializedName

data class FilterWorkShift(
    @SerializedName("date_time")
    var dateTime: FilterWorkShiftModel?,
    @SerializedName("shift_code")
    var shiftCode: FilterWorkShiftModel?
)
