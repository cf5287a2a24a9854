/*
 * Spinner adapter over strings that hides its last entry and uses it as the hint text. The count
 * is reduced by one, and a request for that hidden index shows the entry as a hint in the given
 * typeface.
 */
package com.solroren.lm.wmsmobile.ui.task

import android.graphics.Typeface
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

class TaskTemplateSpinnerAdapter(
        private val typeface: Typeface,
        activity: TaskProjectActivity
) : ArrayAdapter<String>(activity, android.R.layout.simple_spinner_dropdown_item){

    // The last item is only used as a hint and is not listed
    override fun getCount(): Int {
        // For example, with 4 strings added the count is 3, so the dropdown lists indices 0 to 2
        // and index 3 is the hint.
        return super.getCount() - 1
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val v = super.getView(position, convertView, parent)
        // `count` equals the index of the hidden last item, so this branch only renders the hint.
        if (position == count) {
            (v.findViewById<View>(android.R.id.text1) as TextView).text = ""
            (v.findViewById<View>(android.R.id.text1) as TextView).hint = getItem(count)

            // set your custom typeface
            (v.findViewById<View>(android.R.id.text1) as TextView).typeface = this.typeface
        }

        return v
    }
}
