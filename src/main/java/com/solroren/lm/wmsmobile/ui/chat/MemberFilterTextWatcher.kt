/*
 * Filters a LeaveTypeAdapter as the user types. Each text change passes the full current text and
 * both lists to the adapter's getFilter. The before and after callbacks do nothing.
 */
package com.solroren.lm.wmsmobile.ui.chat

import android.text.Editable
import android.text.TextWatcher
import com.solroren.lm.wmsmobile.ui.leave.list.LeaveTypeAdapter

class MemberFilterTextWatcher(adapt: LeaveTypeAdapter, list : List<String>, listF : List<String>) : TextWatcher {

    private val adapter = adapt
    private val sourceList = list
    private val targetList = listF


    override fun afterTextChanged(s: Editable?) {

    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

        // A null sequence becomes the string "null" here rather than an empty query.
        adapter.getFilter(s.toString(), sourceList, targetList)
    }

}
