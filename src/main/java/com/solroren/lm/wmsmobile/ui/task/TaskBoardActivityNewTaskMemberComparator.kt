/*
 * Orders task members by memberName using compareValues, a case-sensitive String comparison.
 */
package com.solroren.lm.wmsmobile.ui.task

import com.solroren.lm.wmsmobile.data.model.TaskMember

class TaskBoardActivityNewTaskMemberComparator<T> : Comparator<TaskMember> {
    override fun compare(a: TaskMember, b: TaskMember): Int = compareValues(a.memberName, b.memberName)
}
