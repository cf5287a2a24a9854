/*
 * Holds one overtime request, including its list of OvertimeApprover entries, with dates, times
 * and duration kept as strings.
 */
package com.solroren.lm.wmsmobile.data.model

import java.io.Serializable

/**
 * As a data class, equals and hashCode include the var fields, so toggling isSelected changes the
 * hash of a stored instance.
 */
data class Overtime(
    val id : String,
    val otToken : String,
    val nameUser : String,
    val description : String,
    val listApprover : List<OvertimeApprover>,
    val type : String,
    val date : String,
    val timeStart : String,
    val timeEnd : String,
    val approvalStatus : String,
    val duration : String,
    val createdAt : String,
    var approvedBy : Int,
    var approvedLevel : Int,
    var isApproval : Boolean,
    var isSelected : Boolean
) : Serializable
