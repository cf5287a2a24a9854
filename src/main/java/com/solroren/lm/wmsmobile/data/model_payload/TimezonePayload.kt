/*
 * Holds lat and long as Float values, with no range check applied.
 */
package com.solroren.lm.wmsmobile.data.model_payload

data class TimezonePayload (
    val lat:Float,
    val long:Float
)
