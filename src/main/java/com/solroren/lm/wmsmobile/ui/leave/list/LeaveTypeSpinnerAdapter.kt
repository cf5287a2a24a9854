/*
 * Spinner adapter whose last added string serves as a hint: it is left out of the item count and
 * shown as hint text in the given typeface.
 */
package com.solroren.lm.wmsmobile.ui.leave.list

import android.app.Activity
import android.graphics.Typeface
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

class LeaveTypeSpinnerAdapter internal constructor(
    private val typeface: Typeface,
    activity: Activity?
): ArrayAdapter<String>(activity, android.R.layout.simple_spinner_dropdown_item) {

    override fun getCount(): Int {
        // don't display last item. It is used as hint.
        val count = super.getCount()
        return count - 1
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val v = super.getView(position, convertView, parent)
        // count is the reduced size, so it equals the hint's index; with four strings added, count
        // is 3 and the hint sits at position 3.
        if (position == count) {
            (v.findViewById<View>(android.R.id.text1) as TextView).text = ""
            (v.findViewById<View>(android.R.id.text1) as TextView).hint =
                getItem(count)
            (v.findViewById<View>(android.R.id.text1) as TextView).typeface = typeface
        }

        return v
    }
}
