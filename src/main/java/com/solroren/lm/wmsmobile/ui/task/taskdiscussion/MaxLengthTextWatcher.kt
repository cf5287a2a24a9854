/*
 * On every edit, rewrites the given label with how many of 255 characters remain, counted from the
 * full new text.
 */
package com.solroren.lm.wmsmobile.ui.task.taskdiscussion

import android.text.Editable
import android.text.TextWatcher
import android.widget.TextView

class MaxLengthTextWatcher(val textView: TextView) : TextWatcher {
    override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

    }

    override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
        val maxChar = 255
        // E.g. 10 characters typed gives "( 245 remaining )".
        textView.text = "Maximum $maxChar characters ( ${maxChar - p0.toString().length} remaining )"
    }

    override fun afterTextChanged(p0: Editable?) {

    }

}
