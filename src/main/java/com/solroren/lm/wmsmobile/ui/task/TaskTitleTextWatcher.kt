/*
 * Shows how many of 255 characters remain as the title changes, without limiting what is typed.
 */
package com.solroren.lm.wmsmobile.ui.task

import android.text.Editable
import android.text.TextWatcher
import android.widget.TextView

class  TaskTitleTextWatcher(val counterView: TextView) : TextWatcher {

    override fun afterTextChanged(s: Editable?) {

    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

        val maxLength = 255

        // 10 characters give 245 remaining and 300 give -45; a null s counts as "null", 4
        // characters.
        counterView.text = "Maximum $maxLength characters ( ${maxLength - s.toString().length} remaining )"

    }
}
