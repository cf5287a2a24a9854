/*
 * Spinner adapter that reports one item fewer than it holds, so the last added string is never
 * listed and serves as a hint. With items A, B and Choose, count is 2; when the spinner shows
 * position 2, getView blanks the text and displays Choose as the hint in the given typeface.
 */
package com.solroren.lm.wmsmobile.ui.businesstrip.list

import android.graphics.Typeface
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

/**
 * Spinner adapter that hides the last item and shows it as a hint
 */
class HintSpinnerAdapter(private val typeface: Typeface, private val activity: BusinessTripAddEditActivity) :
    ArrayAdapter<String>(activity, android.R.layout.simple_spinner_dropdown_item) {

    override fun getCount(): Int {
        return super.getCount() - 1
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var view: View = super.getView(position, convertView, parent)
        if (position == count) {
            (view.findViewById<View>(android.R.id.text1) as TextView).text = ""
            (view.findViewById<View>(android.R.id.text1) as TextView).hint = getItem(count)
            (view.findViewById<View>(android.R.id.text1) as TextView).typeface = typeface
        }
        return view
    }

}
