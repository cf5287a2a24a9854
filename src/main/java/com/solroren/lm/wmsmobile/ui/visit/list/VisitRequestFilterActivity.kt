/*
 * Lets the user pick a sort order and a date range for a visit request list, then hands both back
 * to the caller as an activity result. On creation, showItem restores the current choices from the
 * incoming extras, and click listeners then update the shared fields for sort state, date range
 * and filter flag. Apply packs those fields into a RESULT_OK intent, while Reset sends fixed
 * defaults. The range is chosen in a bottom sheet holding a range calendar, and a month/year
 * picker dialog scrolls that calendar.
 */
package com.solroren.lm.wmsmobile.ui.visit.list

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.CalendarView
import android.widget.RelativeLayout

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager

import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.utilities.AppInfo
import com.solroren.lm.wmsmobile.utilities.DateUtils
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.savvi.rangedatepicker.CalendarPickerView.SelectionMode
import com.shawnlin.numberpicker.NumberPicker

import kotlinx.android.synthetic.main.activity_filter_visit.*
import kotlinx.android.synthetic.main.dialog_calendar_range.view.*
import kotlinx.android.synthetic.main.dialog_date_range_filter.view.*

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.math.floor

class VisitRequestFilterActivity : AppCompatActivity() {

    /**
     * Either "DESC" (latest first) or "ASC" (oldest first); returned under ARG_SORTING_STATUS.
     */
    private var sortingStatus     = "DESC"
    private var sendOrderValue    = "created_at"
    /**
     * Becomes true once a sort button is tapped or the incoming extras say so; while false, both
     * sort buttons are drawn unselected.
     */
    private var isSorted : Boolean = false
    /**
     * Range bounds as yyyy-MM-dd strings for the result; null means no range was read or picked,
     * and the reset-date icon sets them to empty strings instead.
     */
    private var dateStart : String? = null
    private var dateEnd : String? = null
    /**
     * The same bounds formatted as dd MMM yyyy for showing in etStartDate.
     */
    private var displayStartDate : String? = null
    private var displayEndDate : String? = null
    private var isFiltered : Boolean = false
    /**
     * Recreated on every showDateBottom call; the choose button's listener dismisses whichever
     * sheet is current.
     */
    private lateinit var bottomSheetDialog: BottomSheetDialog

    companion object {
        /**
         * Index 0 to 11 matches Calendar month numbers, so a picker value can be passed straight
         * to Calendar.set.
         */
        private val Months = arrayOf("January", "February", "March", "April", "May", "June", "July", "August", "September", "October", "November", "December")
        /**
         * These keys are read from the starting intent in showItem and written to both result
         * intents, so the caller must use the same ones.
         */
        const val ARG_SORTING_STATUS = "arg_sorting_status"
        const val ARG_IS_SORTING = "arg_is_sorting"
        const val ARG_IS_FILTER = "arg_is_filter"
        const val ARG_DATE_START = "arg_date_start"
        const val ARG_DATE_END = "arg_date_end"
    }

    override fun attachBaseContext(newBase: Context) {
        // Attaches the context returned by AppInfo.getBaseContextLanguage, so resources are
        // resolved through it.
        super.attachBaseContext(AppInfo.getBaseContextLanguage(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        // Window flags are set before the layout is inflated.
        setStatusBar()

        setContentView(R.layout.activity_filter_visit)

        // Must follow setContentView, because showItem touches the layout's synthetic views.
        showItem()

        ivCloseWhite.setOnClickListener { finish() }
        resetDateClickListener()
        latestClickListener()
        oldestClickListener()
        itemDateClickListener()
        resetClickListener()
        applyClickListener()
    }

    private fun applyClickListener() {
        btnApply.setOnClickListener {
            val returnIntent = Intent()
            returnIntent.putExtra(ARG_SORTING_STATUS, sortingStatus)
            returnIntent.putExtra(ARG_IS_SORTING, isSorted)
            returnIntent.putExtra(ARG_IS_FILTER, isFiltered)
            // After the reset-date icon these go out as empty strings; if no range was ever set
            // they go out as null.
            returnIntent.putExtra(ARG_DATE_START, dateStart)
            returnIntent.putExtra(ARG_DATE_END, dateEnd)
            setResult(Activity.RESULT_OK, returnIntent)
            finish()
        }
    }

    @SuppressLint("SimpleDateFormat")
    private fun calendarNewListener(viewDateRange: View, dialog: AlertDialog, currDate: String) {
        // Writes the tapped day back into the view so getDate later returns it;
        // Calendar.getInstance keeps the current time of day.
        val onDateChangeListener = CalendarView.OnDateChangeListener { _, year, month, dayOfMonth ->
            val calendar = Calendar.getInstance()
            calendar[Calendar.YEAR] = year
            calendar[Calendar.MONTH] = month
            calendar[Calendar.DATE] = dayOfMonth
            val timestamp = calendar.timeInMillis
            viewDateRange.calendarNew.setDate(timestamp, false, true)
        }
        viewDateRange.calendarNew.setOnDateChangeListener(onDateChangeListener)
        viewDateRange.rlSetDate.setOnClickListener {
            // Any exception in this block is caught and ignored, so the dialog then stays open.
            try {
                val date: Date = Date(viewDateRange.calendarNew.getDate())
                val displayDateString = SimpleDateFormat("dd MMM yyyy").format(date)
                @SuppressLint("SimpleDateFormat") val dateString = SimpleDateFormat("yyyy-MM-dd").format(date)
                if (currDate == "start") {
                    dateStart = dateString!!
                    displayStartDate = displayDateString
                    etStartDate.setText(displayStartDate)
                    // Picking only a start yields a one-day range, with the end equal to the
                    // start.
                    if (displayEndDate == null) {
                        dateEnd = dateStart
                    }
                    isFiltered = true
                    showResetDateButton()
                } else {
                    dateEnd = dateString!!
                    displayEndDate = displayDateString

                    // Picking only an end copies it into the start, again giving a one-day range.
                    if (displayStartDate == null) {
                        etStartDate.setText(displayEndDate)
                        dateStart = dateEnd!!
                    } else {
                        etStartDate.setText(displayStartDate)
                    }
                    isFiltered = true
                    showResetDateButton()
                }
                dialog.dismiss()
            } catch (_: Exception){}
        }
    }

    private fun hideResetDateButton() {
        ivCloseRedWrapper.visibility = View.GONE
    }

    private fun itemDateClickListener() {
        etStartDate.setOnClickListener {
            showDateBottom()
        }
    }

    private fun latestClickListener() {
        tvLatest.setOnClickListener {
            latestCondition()
        }
    }

    /**
     * Highlights Latest, un-highlights Oldest and selects descending order.
     */
    private fun latestCondition() {
        tvLatest.background = ContextCompat.getDrawable(this, R.color.mainSolroren)
        tvLatest.setTextColor(ContextCompat.getColor(this, R.color.white))
        tvOldest.background = ContextCompat.getDrawable(this, R.color.white)
        tvOldest.setTextColor(ContextCompat.getColor(this, R.color.black))
        sortingStatus  = "DESC"
        sendOrderValue = "exc_date"
        isSorted = true
    }

    private fun oldestClickListener() {
        tvOldest.setOnClickListener {
            oldestCondition()
        }
    }

    /**
     * Mirror of latestCondition: highlights Oldest and selects ascending order.
     */
    private fun oldestCondition() {
        tvLatest.background = ContextCompat.getDrawable(this, R.color.white)
        tvLatest.setTextColor(ContextCompat.getColor(this, R.color.black))
        tvOldest.background = ContextCompat.getDrawable(this, R.color.mainSolroren)
        tvOldest.setTextColor(ContextCompat.getColor(this, R.color.white))
        sortingStatus  = "ASC"
        sendOrderValue = "exc_date"
        isSorted = true
    }

    private fun resetClickListener() {
        // Returns defaults without changing the fields; the empty date strings turn back into null
        // in showItem on the next open.
        btnReset.setOnClickListener {
            val returnIntent = Intent()
            returnIntent.putExtra(ARG_SORTING_STATUS, "DESC")
            returnIntent.putExtra(ARG_IS_SORTING, false)
            returnIntent.putExtra(ARG_IS_FILTER, false)
            returnIntent.putExtra(ARG_DATE_START, "")
            returnIntent.putExtra(ARG_DATE_END, "")
            setResult(Activity.RESULT_OK, returnIntent)
            finish()
        }
    }

    private fun resetDateClickListener() {
        // Clears only the date range and leaves the sort choice intact.
        ivCloseRedWrapper.setOnClickListener {
            dateStart = ""
            dateEnd   = ""
            isFiltered = false
            etStartDate.setText(R.string.tap_to_set)
            ivCloseRedWrapper.visibility = View.GONE
        }
    }

    /**
     * On API 19–20 uses a translucent status bar, on 19+ lets content lay out under the status
     * bar, and on 21+ swaps the translucent flag for a transparent status bar colour.
     */
    private fun setStatusBar() {
        val sdkVer = Build.VERSION.SDK_INT
        if (sdkVer in 19..20) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        }
        if (sdkVer >= 19) {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        }
        if (sdkVer >= 21) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            window.statusBarColor = Color.TRANSPARENT
        }
    }

    /**
     * Same styling as setStatusBar, applied to a dialog window through null-safe calls; on API
     * 27–28 the translucent flag is added again after the colour is set.
     */
    private fun setStatusBarDialog(dialog: AlertDialog) {
        val sdkVer = Build.VERSION.SDK_INT
        if (sdkVer in 19..20) {
            dialog.window?.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        }
        if (sdkVer >= 19) {
            dialog.window?.decorView?.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        }
        if (sdkVer >= 21) {
            dialog.window?.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            dialog.window?.statusBarColor = Color.TRANSPARENT
        }
        if (sdkVer in 27..28) {
            dialog.window?.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        }
    }

    @SuppressLint("InflateParams")
    private fun showCalendarDialog(currDate: String) {
        // A full-screen light-themed dialog holding a single-date calendar for one bound of the
        // range.
        val builder = AlertDialog.Builder(this, android.R.style.Theme_Light)
        val inflater = this.layoutInflater
        val dialogView = inflater.inflate(R.layout.dialog_date_range_filter, null)
        builder.setView(dialogView)
        val dialog = builder.create()
        // requestWindowFeature has to run before the dialog is shown; the status bar styling runs
        // after show().
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.show()
        setStatusBarDialog(dialog)
        dialogView.ivBack.setOnClickListener { dialog.cancel() }
        dialogView.changeCalendarMonth.setOnClickListener {
            // Hands the dialog view to AppInfo.getMonthYearBottom for month and year selection.
            AppInfo.getMonthYearBottom(this, dialogView)
        }
        calendarNewListener(dialogView, dialog, currDate)
    }

    @SuppressLint("SimpleDateFormat", "SetTextI18n")
    private fun showDateBottom() {
        val viewDateRange = layoutInflater.inflate(R.layout.dialog_calendar_range, null)
        bottomSheetDialog = BottomSheetDialog(viewDateRange.context)
        bottomSheetDialog.setContentView(viewDateRange)
        bottomSheetDialog.show()

        val startYear = 15
        val endYear = 15
        // Date.year counts from 1900, so adding 1900 back gives the calendar year; for a current
        // year Y, start is Y-15 and end is Y+15.
        val start : Int = Date().year - startYear + 1900
        Date().year
        val end   : Int = Date().year + endYear + 1900
        val calendarStart = Calendar.getInstance()
        calendarStart.set(start, Calendar.JANUARY, 1)
        val calendarEnd = Calendar.getInstance()
        // The upper bound is January 1 of end+1, so every month of year end is selectable.
        calendarEnd.set(end + 1, Calendar.JANUARY, 1)

        val typeface = Typeface.createFromAsset(assets, "fonts/OpenSans-Regular.ttf")
        viewDateRange.calendar_view.typeface = typeface
        viewDateRange.calendar_view.dateTypeface  = typeface
        viewDateRange.calendar_view.titleTypeface = typeface

        // A stored range is preselected as its two end dates; otherwise today is preselected.
        if (!dateStart.isNullOrEmpty()) {
            val startDate = SimpleDateFormat("yyyy-MM-dd").parse(dateStart)
            val endDate = SimpleDateFormat("yyyy-MM-dd").parse(dateEnd)
            val dates: MutableList<Date> = mutableListOf(startDate, endDate)

            // Month titles are formatted in the locale returned by AppInfo.getLanguage.
            viewDateRange.calendar_view.init(calendarStart.time, calendarEnd.time, SimpleDateFormat("MMMM yyyy", Locale(AppInfo.getLanguage(this))))
                .inMode(SelectionMode.RANGE)
                .withSelectedDates(dates)
        } else {
            viewDateRange.calendar_view.init(calendarStart.time, calendarEnd.time, SimpleDateFormat("MMMM yyyy", Locale(AppInfo.getLanguage(this))))
                .inMode(SelectionMode.RANGE)
                .withSelectedDate(Date())
        }

        viewDateRange.picker_choose.setOnClickListener {
            // Expects at least one selected date; the first and last entries become the bounds, so
            // a single tapped day gives equal start and end.
            val selectedDate = viewDateRange.calendar_view.selectedDates
            val inputFormatFrom  = SimpleDateFormat("dd MMM yyyy")
            val inputFormatTo    = SimpleDateFormat("yyyy-MM-dd")
            displayStartDate = inputFormatFrom.format(selectedDate[0])
            dateStart = inputFormatTo.format(selectedDate[0])
            displayEndDate = inputFormatFrom.format(selectedDate[selectedDate.size - 1])
            dateEnd   = inputFormatTo.format(selectedDate[selectedDate.size - 1])

            // Shows the range as "start - end", for example "03 Mar 2020 - 10 Mar 2020".
            etStartDate.setText(displayStartDate + " - " + displayEndDate)
            isFiltered = true
            showResetDateButton()
            bottomSheetDialog.dismiss()
        }

        viewDateRange.picker_date.setOnClickListener {
            // Derive the visible month and year from the first visible calendar row
            val lman = viewDateRange.calendar_view.layoutManager
            // The calendar lists one row per month starting at January of start, so row p is month
            // p % 12 of year start + p / 12; for example, row 27 is April of start + 2.
            val myLm = lman as LinearLayoutManager
            val firstItemPos = myLm.findFirstVisibleItemPosition()
            val currMonth = firstItemPos % 12
            val currYear = floor((firstItemPos / 12).toDouble()).toInt() + start
            showMonthYearDialog(start, end, viewDateRange, currMonth, currYear)
        }
    }

    /**
     * Restores the screen from the starting intent; the reset-date button stays hidden unless a
     * stored range is shown.
     */
    private fun showItem() {
        hideResetDateButton()
        val bundle = intent.extras
        if (bundle != null) {
            isSorted  = bundle.getBoolean(ARG_IS_SORTING)
            // When any extras are present, this one must be present too, or the non-null assertion
            // throws.
            sortingStatus = bundle.getString(ARG_SORTING_STATUS)!!
            // An empty-string date from the caller is stored as null, meaning no range.
            dateStart = if (bundle.getString(ARG_DATE_START) != "") bundle.getString(ARG_DATE_START) else null
            dateEnd   = if (bundle.getString(ARG_DATE_END) != "") bundle.getString(ARG_DATE_END) else null
            isFiltered = bundle.getBoolean(ARG_IS_FILTER)
        }

        if (isSorted) {
            when (sortingStatus) {
                "ASC" -> oldestCondition()
                else -> latestCondition()
            }
        } else {
            tvLatest.background = ContextCompat.getDrawable(this, R.color.white)
            tvLatest.setTextColor(ContextCompat.getColor(this, R.color.black))
            tvOldest.background = ContextCompat.getDrawable(this, R.color.white)
            tvOldest.setTextColor(ContextCompat.getColor(this, R.color.black))
        }

        if (isFiltered) {
            // With the filter flag set but no start date, the reset-date button stays hidden.
            if (dateStart != null) {
                displayStartDate = DateUtils.parse(dateStart,"yyyy-MM-dd","dd MMM yyyy")
                displayEndDate = DateUtils.parse(dateEnd,"yyyy-MM-dd","dd MMM yyyy")
                @Suppress("SetTextI18n")
                etStartDate.setText(displayStartDate + " - " + displayEndDate)
                showResetDateButton()
            } else {
                hideResetDateButton()
            }
        }
    }

    /**
     * Shows month and year wheels preset to the calendar's visible month and bounded to the
     * calendar's year range, then scrolls the range calendar to the chosen month.
     */
    private fun showMonthYearDialog(startYear: Int, endYear: Int, viewDateRange: View, currMonth: Int, currYear: Int) {
        val builder = AlertDialog.Builder(this, R.style.ActionThemeDialog)
        val inflater = layoutInflater
        val dialogView = inflater.inflate(R.layout.dialog_month_picker, null)
        val monthPicker = dialogView.findViewById<NumberPicker>(R.id.picker_month)
        val yearPicker  = dialogView.findViewById<NumberPicker>(R.id.picker_year)
        val relCancel: RelativeLayout = dialogView.findViewById(R.id.relative_cancel)
        val relChoose: RelativeLayout = dialogView.findViewById(R.id.relative_choose)

        val inMonth = Calendar.getInstance()
        val typeface = Typeface.createFromAsset(assets, "fonts/OpenSans-Regular.ttf")
        monthPicker.typeface = typeface
        yearPicker.typeface  = typeface

        //Registering month picker values
        monthPicker.minValue = 0
        monthPicker.maxValue = Months.size - 1
        // Wrapping lets the month wheel go from December straight on to January.
        monthPicker.wrapSelectorWheel = true
        monthPicker.displayedValues = Months
        monthPicker.value = currMonth
        monthPicker.setFormatter { position -> Months[position] }

        yearPicker.minValue = startYear
        yearPicker.maxValue = endYear
        yearPicker.value    = currYear
        builder.setView(dialogView)
        val dialog = builder.create()
        dialog.show()

        relChoose.setOnClickListener {
            val calendarCreated = Calendar.getInstance()
            // Day 28 exists in every month, so Calendar.set never rolls over into the next month
            // before scrollToDate.
            calendarCreated.set(yearPicker.value, monthPicker.value,28 )
            viewDateRange.calendar_view.scrollToDate(calendarCreated.time)
            dialog.dismiss()
        }
        relCancel.setOnClickListener { dialog.dismiss() }
    }

    /**
     * Reveals the icon that clears the date range.
     */
    private fun showResetDateButton() {
        ivCloseRedWrapper.visibility = View.VISIBLE
    }
}
