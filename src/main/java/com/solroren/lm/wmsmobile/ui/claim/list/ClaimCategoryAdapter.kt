package com.solroren.lm.wmsmobile.ui.claim.list

import android.graphics.Typeface
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

class ClaimCategoryAdapter(private val typeface: Typeface, activity: ClaimAddEditActivity): ArrayAdapter<String>(activity, android.R.layout.simple_spinner_dropdown_item) {

    // The last item is the hint and is left out of the dropdown
    override fun getCount(): Int {
        // Four added strings give a count of 3, so the hint at index 3 is never listed.
        return super.getCount() - 1
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // Show the hidden last item as a hint when it is selected
        return super.getView(position, convertView, parent).also {
                view ->
            if (position == count) {
                // Empty text with a hint draws the item in hint style.
                view.findViewById<TextView>(android.R.id.text1).text = ""
                view.findViewById<TextView>(android.R.id.text1).hint = getItem(count)
                view.findViewById<TextView>(android.R.id.text1).typeface = typeface
            }
        }
    }
}
