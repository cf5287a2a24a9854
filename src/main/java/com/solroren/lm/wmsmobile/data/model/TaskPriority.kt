/*
 * Holds a priority's id, name, colour string and a mutable selection flag.
 */
package com.solroren.lm.wmsmobile.data.model

data class TaskPriority(
    var priorityId: Int,
    var priorityName: String,
    var priorityColor: String,
    var isSelected: Boolean
)
