package com.solroren.lm.wmsmobile.ui.requestdetail

import android.annotation.SuppressLint
import android.graphics.Rect
import android.view.View
import android.view.Window
import android.widget.CalendarView
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.RelativeLayout
import android.widget.TextView
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.ui.BaseFragment
import com.solroren.lm.wmsmobile.ui.leave.LeaveDetailContract
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.snackbar.Snackbar
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

class LeaveDetailFragment : BaseFragment(), LeaveDetailContract.View {

    private lateinit var bottomSheetDialog: BottomSheetDialog
    private var addEditTextDescription: TextView? = null
    private var dialogContainerDate: LinearLayout? = null
    private var rootViewAddDialog: RelativeLayout? = null
    private var snackBarDialogAdd: Snackbar? = null
    private var addEtStartDate: EditText? = null
    private var addEtEndDate: EditText? = null
    private var editEtStartDate: EditText? = null
    private var editEtEndDate: EditText? = null
    private var currStartDate = HashMap<String, Int>()
    private var currEndDate = HashMap<String, Int>()

    private var sendStartDate: String? = null
    private var sendEndDate: String? = null
    private var valueRadio: String? = null
    private var spinnerTypeValue: String? = null
    private var realMaxDay: Int? = null
    private var tempMaxDay: Int? = null
    private var addMaxDay: String? = null
    private var iconErrorRadio: ImageView? = null
    private var radioGroup: RadioGroup? = null

    @SuppressLint("ClickableViewAccessibility", "SetTextI18n", "SimpleDateFormat")
    private fun showStartDateDialog() {
        //region DATE DIALOG
        val dialogView: View = layoutInflater.inflate(R.layout.dialog_date_leave, null)
        bottomSheetDialog = BottomSheetDialog(dialogView.context)
        bottomSheetDialog.setContentView(dialogView)
        bottomSheetDialog.show()
        initCalendarStart(dialogView)
        // An empty map means no start date has been picked yet. Otherwise the calendar opens on
        // the stored date. The stored month is the listener's 0-based value, so it goes straight
        // into Calendar.MONTH.
        if (currStartDate != HashMap<String, Int>()) {
            val calendar: Calendar = Calendar.getInstance()
            // Every assignment to currStartDate sets all three keys, so these lookups are non-null
            // whenever the map is non-empty.
            calendar.set(Calendar.YEAR, currStartDate["year"]!!)
            calendar.set(Calendar.MONTH, currStartDate["month"]!!)
            calendar.set(Calendar.DAY_OF_MONTH, currStartDate["day"]!!)
            val dateNow: Long = calendar.timeInMillis
            dialogView.findViewById<CalendarView>(R.id.calendarLeave).setDate(dateNow, true, true)
        }
        dialogView.findViewById<CalendarView>(R.id.calendarLeave).setOnDateChangeListener { _, year, month, day ->
            // "0" and "2" are the radio values where the leave spans a single day
            if (valueRadio == "0" || valueRadio == "2") {
                // Single-day mode: the end mirrors the start and the end fields are locked, so the
                // two can never differ.
                currStartDate = hashMapOf("year" to year, "month" to month, "day" to day)
                currEndDate = hashMapOf("year" to year, "month" to month, "day" to day)
                addEtEndDate?.isEnabled = false
                editEtEndDate?.isEnabled = false
                // Only year, month and day are replaced; the time of day stays at the current
                // time. A month index of 2 formats as "03".
                val selectedStartDate = Calendar.getInstance().apply { set(year, month, day) }
                val milTime = selectedStartDate.time
                val newDate = Date(milTime.time)
                val startDate = SimpleDateFormat("dd MMMM yyyy").format(newDate)
                sendStartDate = SimpleDateFormat("yyyy-MM-dd").format(newDate)
                sendEndDate = sendStartDate

                addEtStartDate?.setText(startDate)
                addEtEndDate?.setText(startDate)
                editEtStartDate?.setText(startDate)
                editEtEndDate?.setText(startDate)
                addEtStartDate?.error = null
                addEtEndDate?.error = null
                editEtStartDate?.error = null
                editEtEndDate?.error = null
                apiDurationLeave()
                bottomSheetDialog.dismiss()
            } else {
                currStartDate = hashMapOf("year" to year, "month" to month, "day" to day)
                addEtEndDate?.isEnabled = true
                editEtEndDate?.isEnabled = true
                // Cleared on every start change in range mode, before reformatMaxDay runs for
                // Annual Leave.
                tempMaxDay = null
                if (spinnerTypeValue == "Annual Leave") {
                    reformatMaxDay()
                }
                // checkingDate runs before the duration request, which reads the updated dates.
                checkingDate(year, month, day)
                apiDurationLeave()
                bottomSheetDialog.dismiss()
            }

        }
        //endregion
    }

    @SuppressLint("ClickableViewAccessibility", "SetTextI18n", "SimpleDateFormat")
    private fun showEndDateDialog() {
        //region DATE DIALOG
        val dialogView: View = layoutInflater.inflate(R.layout.dialog_date_leave, null)
        bottomSheetDialog = BottomSheetDialog(dialogView.context)
        bottomSheetDialog.setContentView(dialogView)
        bottomSheetDialog.show()
        // For Annual Leave, realMaxDay is left as it is. For other types, addMaxDay must be set,
        // or the !! throws.
        if (spinnerTypeValue != "Annual Leave") {
            // "3.0" becomes 3. Any text that is still not an integer after removing ".0" throws
            // NumberFormatException.
            realMaxDay = addMaxDay!!.replace(".0", "").toInt()
        }
        initCalendarEnd(dialogView)
        if (currEndDate != HashMap<String, Int>()) {
            val calendar: Calendar = Calendar.getInstance()
            calendar.set(Calendar.YEAR, currEndDate["year"]!!)
            calendar.set(Calendar.MONTH, currEndDate["month"]!!)
            calendar.set(Calendar.DAY_OF_MONTH, currEndDate["day"]!!)
            val dateNow: Long = calendar.timeInMillis
            dialogView.findViewById<CalendarView>(R.id.calendarLeave).setDate(dateNow, true, true)
        }
        dialogView.findViewById<CalendarView>(R.id.calendarLeave).setOnDateChangeListener { _, year, month, day ->
            currEndDate = hashMapOf("year" to year, "month" to month, "day" to day)
            val selectedEndDate = Calendar.getInstance().apply { set(year, month, day) }
            val milTime = selectedEndDate.time
            val newDate = Date(milTime.time)
            val endDate = SimpleDateFormat("dd MMMM yyyy").format(newDate)
            sendEndDate = SimpleDateFormat("yyyy-MM-dd").format(newDate)

            addEtEndDate?.setText(endDate)
            addEtEndDate?.error = null
            editEtEndDate?.setText(endDate)
            editEtEndDate?.error = null

            // A negative difference moves the start to the chosen end, so the start never falls
            // after the end.
            if (currStartDate != HashMap<String, Int>()) {
                val diffDays = diffDaysEnd(year, month, day)
                if (diffDays < 0) {
                    currStartDate = hashMapOf("year" to year, "month" to month, "day" to day)
                    addEtStartDate?.setText(endDate)
                    addEtStartDate?.error = null
                    editEtStartDate?.setText(endDate)
                    editEtStartDate?.error = null
                    sendStartDate = sendEndDate
                }
            } else {
                currStartDate = hashMapOf("year" to year, "month" to month, "day" to day)
                addEtStartDate?.setText(endDate)
                addEtStartDate?.error = null
                editEtStartDate?.setText(endDate)
                editEtStartDate?.error = null
                sendStartDate = sendEndDate
            }
            // Runs only after both send dates are final for this pick.
            apiDurationLeave()
            bottomSheetDialog.dismiss()
        }
        //endregion
    }

    /**
     * Shows nothing if the root view is absent. An indefinite snackbar stays until it is
     * dismissed, and each call replaces the stored reference.
     */
    private fun showSnackIndefinite(messageDetail: String) {
        if (rootViewAddDialog != null) {
            snackBarDialogAdd = Snackbar.make(rootViewAddDialog!!, messageDetail, Snackbar.LENGTH_INDEFINITE)
            snackBarDialogAdd!!.show()
        }
    }

    /**
     * All checks run without stopping early, so every empty field gets its error at once. Date
     * fields are checked only while their container is shown.
     */
    private fun validateEdit(): Boolean {
        var valid = true
        if (dialogContainerDate?.isShown == true) {
            if (editEtStartDate?.text.toString().isEmpty()) {
                editEtStartDate?.error = getString(R.string.start_date_is_required)
                valid = false
            }
            if (editEtEndDate?.text.toString().isEmpty()) {
                editEtEndDate?.error = getString(R.string.end_date_is_required)
                valid = false
            }
        }
        if (addEditTextDescription?.text.toString().isEmpty()) {
            addEditTextDescription?.error = getString(R.string.description_is_required)
            valid = false
        }
        val fullBoolean = radioGroup?.findViewById<RadioButton>(R.id.radio_full)?.isChecked
        val firstHalfBoolean = radioGroup?.findViewById<RadioButton>(R.id.radio_first_half)?.isChecked
        val secondHalfBoolean = radioGroup?.findViewById<RadioButton>(R.id.radio_second_half)?.isChecked
        // The radio check is skipped if any of the three buttons cannot be found.
        if (fullBoolean != null && firstHalfBoolean != null && secondHalfBoolean != null) {
            if (!(fullBoolean || firstHalfBoolean || secondHalfBoolean)) {
                iconErrorRadio?.visibility = View.VISIBLE
                valid = false
            }
        }
        return valid
    }


    companion object {
        private fun adjustEditRootPadding(window: Window?, rootView: RelativeLayout, view: View) {
            val r = Rect()
            val window1: View? = window?.decorView
            window1?.getWindowVisibleDisplayFrame(r)
            // Root height minus the visible frame, e.g. root 2000, top 60, bottom 1200 gives 740
            // of bottom padding. A result of exactly 0 leaves the padding unchanged.
            val keypadHeight: Int = rootView.height - (r.bottom + r.top)

            if (keypadHeight > 0) {
                //Keyboard is opened
                view.findViewById<LinearLayout>(R.id.linearEditRoot).setPadding(0, 0, 0, keypadHeight)

            } else if (keypadHeight < 0) {
                //keyboard is closed
                view.findViewById<LinearLayout>(R.id.linearEditRoot).setPadding(0, 0, 0, 0)
            }
        }
    }

}
