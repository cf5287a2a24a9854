/*
 * Holds one calendar entry with PascalCase fields plus a nested LeaveResult value.
 */
package com.solroren.lm.wmsmobile.data.model_response

data class DataCalendarGolang(
        val CusID: Int,
        val EventDate: String,
        val EventLeaveName: String,
        val EventName: String,
        val EventStatus: String,
        val EventType: Int,
        val LeaveResult: LeaveResult
)
