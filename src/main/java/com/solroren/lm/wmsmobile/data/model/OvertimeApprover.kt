/*
 * Holds one approver's entry, and is Serializable so it can travel inside a Serializable Overtime.
 */
package com.solroren.lm.wmsmobile.data.model

import java.io.Serializable

data class OvertimeApprover(
    val nameApprover : String,
    val idApprover : Int,
    val dateApprover : String,
    val statusApprover : Int,
    val noteApprover : String
) : Serializable
