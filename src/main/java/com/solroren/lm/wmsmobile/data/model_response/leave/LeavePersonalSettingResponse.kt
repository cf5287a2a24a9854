/*
 * Models the JSON reply to a leave personal-setting request, which Gson maps into a calendar, a
 * data payload, a message and a numeric response code.
 */
package com.solroren.lm.wmsmobile.data.model_response.leave

import com.google.gson.annotations.SerializedName

/**
 * Each SerializedName key must match the JSON field exactly, so responseCode is read from
 * "response_code".
 */
data class LeavePersonalSettingResponse(@SerializedName("calendar")
                                 var calendar: Calendar,
                                        @SerializedName("data")
                                 var data: DataAdd, @SerializedName("message")
                                 var message: String, @SerializedName("response_code")
                                 var responseCode: Int)
