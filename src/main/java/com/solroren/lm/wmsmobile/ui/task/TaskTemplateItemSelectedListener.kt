/*
 * Stores the id of the template the user picks in the project activity. When the template
 * spinner's selection changes, it applies the given typeface to the shown text and reads the
 * selected string. It then looks for the first of `activity.templates` whose `position` equals
 * that string and writes its id to `sendTemplateId`.
 */
package com.solroren.lm.wmsmobile.ui.task

import android.annotation.SuppressLint
import android.graphics.Typeface
import android.view.View
import android.widget.AdapterView
import android.widget.Spinner
import android.widget.TextView

import com.solroren.lm.wmsmobile.R

class TaskTemplateItemSelectedListener(
        private val rootView: View,
        private val typeface: Typeface,
        private val activity: TaskProjectActivity
) : AdapterView.OnItemSelectedListener {
    @SuppressLint("SetTextI18n")
    override fun onItemSelected(adapterView: AdapterView<*>, view: View?, i: Int, l: Long) {
        // set your custom textview
        val textView = rootView.findViewById<Spinner>(R.id.spinner_template).selectedView as TextView
        textView.typeface = typeface

        val positionSelected = rootView.findViewById<Spinner>(R.id.spinner_template).selectedItem.toString()
        // Matches on the template's `position` field against the displayed text; if more than one
        // matches, the first wins.
        val templates = activity.templates.firstOrNull { it.position == positionSelected }
        // With no match, `sendTemplateId` keeps its earlier value.
        if (templates != null) {
            activity.sendTemplateId = templates.id
        }
    }

    override fun onNothingSelected(adapterView: AdapterView<*>) {}
}
