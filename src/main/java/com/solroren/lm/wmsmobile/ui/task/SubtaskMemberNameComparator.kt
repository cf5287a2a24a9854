/*
 * Sorts TaskMember objects by memberName with case counted, so "Bob" comes before "alice" because
 * uppercase letters compare lower.
 */
package com.solroren.lm.wmsmobile.ui.task

import com.solroren.lm.wmsmobile.data.model.TaskMember

//sort member string a-z
class SubtaskMemberNameComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {

        val first = (a as TaskMember).memberName
        val second = (b as TaskMember).memberName

        return compareValues(first, second)
    }
}
