/*
 * Sorts task members by memberType ignoring case, by lowercasing both in the device's default
 * locale, so results can depend on that locale.
 */
package com.solroren.lm.wmsmobile.ui.task.taskdiscussion

import com.solroren.lm.wmsmobile.data.model.TaskMember
import java.util.Locale

class MemberTypeComparator2 : Comparator<TaskMember> {
    override fun compare(p0: TaskMember, p1: TaskMember): Int = compareValues(p0.memberType.lowercase(Locale.getDefault()), p1.memberType.lowercase(Locale.getDefault()))
}
