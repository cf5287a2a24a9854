/*
 * Orders TaskMember objects by lowercased memberType, so types that differ only in case tie; every
 * element must be a TaskMember.
 */
package com.solroren.lm.wmsmobile.ui.task

import com.solroren.lm.wmsmobile.data.model.TaskMember

//Sort collaborators by type
class CollaboratorTypeComparator<T> : Comparator<T>{
    override fun compare(a: T, b: T): Int {
        val first = (a as TaskMember).memberType.toLowerCase()
        val second = (b as TaskMember).memberType.toLowerCase()

        return compareValues(first, second)
    }

}
