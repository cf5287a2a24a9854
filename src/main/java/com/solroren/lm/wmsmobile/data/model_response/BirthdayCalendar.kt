/*
 * Pairs a name with a date of birth kept as an unparsed string.
 */
package com.solroren.lm.wmsmobile.data.model_response

data class BirthdayCalendar(
    val date_of_birth: String,
    val name: String
)
