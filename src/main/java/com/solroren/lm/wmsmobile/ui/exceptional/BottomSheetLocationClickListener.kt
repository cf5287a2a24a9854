/*
 * Handles a tap on an office site in the location bottom sheet: it writes the chosen site name
 * into the detail activity's start or end location state and text field, then closes the sheet.
 */
package com.solroren.lm.wmsmobile.ui.exceptional

import android.view.View
import com.solroren.lm.wmsmobile.data.model.OfficeSite

class BottomSheetLocationClickListener(
    private val selectType: String,
    private val activity: ExceptionalDetailActivity
) :
    LocationAdapter.OnItemClickListener {
    override fun onClickItem(view: View, item: OfficeSite, position: Int) {
        // Only the exact value "start" picks the start fields; any other selectType fills the end
        // ones.
        if (selectType == "start") {
            activity.locationNameStart = item.officeSite
            activity.etStartLocation!!.setText(item.officeSite)
            activity.etStartLocation!!.error = null
        } else {
            activity.locationNameEnd = item.officeSite
            activity.etEndLocation!!.setText(item.officeSite)
            activity.etEndLocation!!.error = null
        }

        if (activity.bottomSheetDialog.isShowing) {
            activity.bottomSheetDialog.dismiss()
        }
    }
}
