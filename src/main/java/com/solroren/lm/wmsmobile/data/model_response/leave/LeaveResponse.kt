/*
 * Holds a leave-list JSON response parsed by Gson: approvers, leave records, leave types, a status
 * message, a response code and the total record count.
 */
package com.solroren.lm.wmsmobile.data.model_response.leave

import com.solroren.lm.wmsmobile.data.model_response.exceptional.Approvers
import com.google.gson.annotations.SerializedName

/**
 * Gson matches JSON keys to fields by their SerializedName, so the singular "approver" key fills
 * the approvers list.
 */
data class LeaveResponse(

	@field:SerializedName("approver")
	var approvers: List<Approvers>,

	@field:SerializedName("data")
	var data: List<LeaveData>,

	@field:SerializedName("message")
	var message: String,

	@field:SerializedName("response_code")
	var responseCode: Int,

	@field:SerializedName("totalRecords")
	var totalRecords: Int,

	@field:SerializedName("type")
	val type: List<LeaveListType>
)
