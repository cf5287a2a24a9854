/*
 * Models one cancellation request as Gson decodes it, with scalar fields alongside a nested
 * approver array. Gson builds each element of that array as an Approver, taking the element type
 * from the List generic declared on the field.
 */
package com.solroren.lm.wmsmobile.data.model_response.cancellation

import com.google.gson.annotations.SerializedName

data class CancellationData(
    @field:SerializedName("account_id") var accountId: Int,
    @field:SerializedName("approved_by_name") var approvedByName: String,
    @field:SerializedName("approver") var approver: List<Approver>,
    @field:SerializedName("approver_name") var approverName: String,
    @field:SerializedName("date") var date: String,
    @field:SerializedName("id") var id: Int,
    @field:SerializedName("reason") var reason: String,
    @field:SerializedName("rejected_by_name") var rejectedByName: String,
    @field:SerializedName("status_approval") var statusApproval: Int,
    @field:SerializedName("token") var token: String,
    @field:SerializedName("type") var type: String,
    @field:SerializedName("type_id") var typeId: Int,
    @field:SerializedName("u_name") var uName: String
)
