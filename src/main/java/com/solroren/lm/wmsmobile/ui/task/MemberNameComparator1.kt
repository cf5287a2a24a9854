/*
 * Orders TaskMember objects by memberName, ignoring case; each element must be a TaskMember.
 */
package com.solroren.lm.wmsmobile.ui.task

import com.solroren.lm.wmsmobile.data.model.TaskMember

//sort members by name, ignoring case
class MemberNameComparator1<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {

        val first = (a as TaskMember).memberName.toLowerCase()
        val second = (b as TaskMember).memberName.toLowerCase()

        // "Bob" against "alice" becomes "bob" > "alice", which gives 1, so alice sorts first.
        return when {

            first > second -> 1

            first < second -> -1

            else -> 0
        }
    }
}
