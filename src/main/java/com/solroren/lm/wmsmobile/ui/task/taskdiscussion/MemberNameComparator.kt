/*
 * Sorts task members by memberName in its natural order, using compareValues, which ranks a null
 * before any value.
 */
package com.solroren.lm.wmsmobile.ui.task.taskdiscussion

import com.solroren.lm.wmsmobile.data.model.TaskMember

class MemberNameComparator : Comparator<TaskMember> {
    override fun compare(p0: TaskMember, p1: TaskMember): Int = compareValues(p0.memberName, p1.memberName)
}
