/*
 * Gson-mapped lists of invalid dates and days; the elements of invalidDate stay untyped as
 * List<Any>.
 */
package com.solroren.lm.wmsmobile.data.model_response.leave

import com.google.gson.annotations.SerializedName

data class Calendar(
        @SerializedName("invalid_date")
        var invalidDate: List<Any>,
        @SerializedName("invalid_day")
        var invalidDay: List<InvalidDay>
)
