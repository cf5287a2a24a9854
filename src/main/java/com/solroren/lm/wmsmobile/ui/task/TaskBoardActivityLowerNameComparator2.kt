/*
 * Orders task members by memberName after lowercasing both names, so letter case does not affect
 * the order.
 */
package com.solroren.lm.wmsmobile.ui.task

import android.annotation.SuppressLint

import com.solroren.lm.wmsmobile.data.model.TaskMember

class TaskBoardActivityLowerNameComparator2<T> : Comparator<TaskMember> {
    /**
     * The suppression covers toLowerCase relying on the default locale.
     */
    @SuppressLint("DefaultLocale")
    override fun compare(a: TaskMember, b: TaskMember): Int {
        val la = a.memberName.toLowerCase()
        val lb = b.memberName.toLowerCase()
        return compareValues(la, lb)
    }
}
