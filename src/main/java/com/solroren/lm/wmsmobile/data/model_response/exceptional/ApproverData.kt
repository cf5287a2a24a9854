/*
 * Carries approver details plus a nullable submissionName and an isHandling flag, without
 * SerializedName mappings.
 */
package com.solroren.lm.wmsmobile.data.model_response.exceptional

data class ApproverData(

    var submissionName: String?,
    var approverDate: String,
    var approverNote: String,
    var approverStatus: Int,
    var name: String,
    var accountId: Int,
    var isHandling:Boolean
)
