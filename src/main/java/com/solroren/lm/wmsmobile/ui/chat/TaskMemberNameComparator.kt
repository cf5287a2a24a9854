/*
 * Compares names after lowercasing them in the device's default locale, so the order can vary with
 * the locale.
 */
package com.solroren.lm.wmsmobile.ui.chat

import com.solroren.lm.wmsmobile.data.model.TaskMember
import java.util.Locale

// Orders members by name, ignoring case
class TaskMemberNameComparator : Comparator<TaskMember> {
    override fun compare(o1: TaskMember, o2: TaskMember): Int {
        return compareValues(o1.memberName.lowercase(Locale.getDefault()), o2.memberName.lowercase(Locale.getDefault()))
    }
}
