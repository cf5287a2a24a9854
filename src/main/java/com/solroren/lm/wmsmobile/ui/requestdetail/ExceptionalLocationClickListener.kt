/*
 * Applies a location picked in a bottom sheet to the exceptional request form. The chosen site
 * fills either the start or the end field, and the sheet then closes.
 */
package com.solroren.lm.wmsmobile.ui.requestdetail

import android.view.View
import com.solroren.lm.wmsmobile.data.model.OfficeSite
import com.solroren.lm.wmsmobile.ui.exceptional.LocationAdapter

class ExceptionalLocationClickListener(
    private val locationType: String,
    private val fragment: ExceptionalDetailFragment
) : LocationAdapter.OnItemClickListener {
    override fun onClickItem(view: View, item: OfficeSite, position: Int) {
        // Only an exact "start" sets the start field; any other locationType sets the end field.
        if (locationType == "start") {
            fragment.locationNameStart = item.officeSite
            // etStartLocation must be non-null here, or !! throws.
            fragment.etStartLocation!!.setText(item.officeSite)
            fragment.etStartLocation!!.error = null
        } else {
            fragment.locationNameEnd = item.officeSite
            // etEndLocation must likewise be non-null.
            fragment.etEndLocation!!.setText(item.officeSite)
            fragment.etEndLocation!!.error = null
        }

        if (fragment.bottomSheetDialog.isShowing) {
            fragment.bottomSheetDialog.dismiss()
        }

    }
}
