/*
 * Item-selection listener whose two callbacks both do nothing, so attaching it makes selection
 * changes have no effect.
 */
package com.solroren.lm.wmsmobile.ui.businesstrip.list

import android.view.View
import android.widget.AdapterView

/**
 * on Spinner (Dropdown) Item Listener
 */
class SpinnerItemSelectedListener : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {
    }

}
