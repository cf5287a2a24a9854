/*
 * Handles leave-type spinner selections by writing the chosen type's id, attachment rule and
 * balance label into the fragment. It then resets the date, duration and day-type fields and
 * reloads the balance and personal settings. Picking the select_leave_type entry only records its
 * text.
 */
package com.solroren.lm.wmsmobile.ui.leave.list

import android.annotation.SuppressLint
import android.graphics.Typeface
import android.view.View
import android.widget.AdapterView
import android.widget.Spinner
import android.widget.TextView
import com.solroren.lm.wmsmobile.R

class LeaveTypeSpinnerListener internal constructor(private val spinner: Spinner, private val typeface: Typeface, private val fragment: LeaveListWaitingFragment):
    AdapterView.OnItemSelectedListener {
    @SuppressLint("SetTextI18n")
    override fun onItemSelected(adapterView: AdapterView<*>, view: View?, position: Int, id: Long) {
        (spinner.selectedView as? TextView)?.typeface = typeface
        fragment.spinnerTypeValue = spinner.selectedItem.toString()
        if (!fragment.spinnerTypeValue.equals(fragment.mActivity.getString(R.string.select_leave_type), ignoreCase = true)) {
            fragment.typeIsNull = true
            fragment.iconErrorType?.visibility = View.GONE

            // The selected item id is used as an index into listLeaveType, so that list must line
            // up with the spinner's items in the same order.
            val indexType = spinner.selectedItemId.toInt()

            fragment.sendLeaveTypeID = fragment.listLeaveType[indexType].id
            // A null required_attachment keeps whatever isRequiredAttachment held from the
            // previous selection.
            if (fragment.listLeaveType[indexType].required_attachment != null)
                fragment.isRequiredAttachment = fragment.listLeaveType[indexType].required_attachment == "Y"
            // Only a type named exactly Annual Leave gets the remaining label; every other type
            // shows quota.
            fragment.tvBalanceText?.text = if (fragment.listLeaveType[indexType].type != "Annual Leave") {fragment.getString(R.string.quota)} else {fragment.getString(R.string.remaining)}

            fragment.resetSelectedDate()
            fragment.resetDuration()
            fragment.resetDayType()
            fragment.onLoadBalance()
            fragment.apiPersonalSettingLeave("add", "")
        }
    }

    override fun onNothingSelected(adapterView: AdapterView<*>) {

    }
}
