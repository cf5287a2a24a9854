/*
 * Orders TaskMember objects by memberType, ignoring case, and maps the string comparison to 1, -1
 * or 0; each element must be a TaskMember.
 */
package com.solroren.lm.wmsmobile.ui.task

import com.solroren.lm.wmsmobile.data.model.TaskMember

class MemberTypeComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {

        val first = (a as TaskMember).memberType.toLowerCase()
        val second = (b as TaskMember).memberType.toLowerCase()

        return when {

            first > second -> 1

            first < second -> -1

            else -> 0
        }
    }
}
