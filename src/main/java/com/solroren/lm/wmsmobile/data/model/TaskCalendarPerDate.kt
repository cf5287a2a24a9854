/*
 * Groups the TaskItem list for one date string; both fields are mutable.
 */
package com.solroren.lm.wmsmobile.data.model

data class TaskCalendarPerDate(
    var date:String,
    var tasks:List<TaskItem>
)
