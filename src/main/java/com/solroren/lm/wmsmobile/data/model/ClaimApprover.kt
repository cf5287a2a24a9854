/*
 * Holds one approver's name, id, date, status code and note as a Serializable value with non-null
 * fields.
 */
package com.solroren.lm.wmsmobile.data.model

import java.io.Serializable

data class ClaimApprover(
    val nameApprover: String,
    val idApprover: Int,
    val dateApprover: String,
    val statusApprover: Int,
    val noteApprover: String
) : Serializable
