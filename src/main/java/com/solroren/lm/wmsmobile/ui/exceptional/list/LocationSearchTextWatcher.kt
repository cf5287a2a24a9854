/*
 * Filters the fragment's location adapter with each change to the search text; only onTextChanged
 * acts.
 */
package com.solroren.lm.wmsmobile.ui.exceptional.list

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import com.solroren.lm.wmsmobile.R

class LocationSearchTextWatcher(private val view: View, private val fragment: ExceptionalListWaitingFragment) : TextWatcher{
    override fun afterTextChanged(s: Editable?) {
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        val value = s.toString()
        // A lone space is wiped; setText fires this watcher again with empty text, so the filter
        // then runs on an empty string.
        if (value == " ") {
            view.findViewById<EditText>(R.id.search_text).setText("")
        }
        fragment.locationAdapter.getFilter(value)
    }
}
