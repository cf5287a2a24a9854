/*
 * Value object for one approver's decision on a leave request, serializable through java.io.
 */
package com.solroren.lm.wmsmobile.data.model

import java.io.Serializable

data class LeaveApprover(
    val nameApprover: String,
    val idApprover: Int,
    val dateApprover: String,
    val statusApprover: Int,
    val noteApprover: String,
) : Serializable
