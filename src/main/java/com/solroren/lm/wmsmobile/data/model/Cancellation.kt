/*
 * Immutable cancellation record, and Serializable like its approvers, so the whole graph can be
 * serialized.
 */
package com.solroren.lm.wmsmobile.data.model

import java.io.Serializable

data class Cancellation(
    val id : String,
    val nameUser : String,
    val listApprover : List<CancellationApprover>,
    val type : String,
    val date : String,
    val approvalStatus : String
) : Serializable
