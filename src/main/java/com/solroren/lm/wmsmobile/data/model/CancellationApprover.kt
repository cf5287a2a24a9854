/*
 * One approver entry; Serializable so a containing Cancellation can serialize.
 */
package com.solroren.lm.wmsmobile.data.model

import java.io.Serializable

data class CancellationApprover(
    val nameApprover : String,
    val dateApprover : String,
    val statusApprover : Int
) : Serializable
