/*
 * Collects the sort order, exceptional-type toggles, date range and either an employee name or a
 * set of approvers for a filtered list. The screen then hands them back to the activity that
 * launched it through setResult and finish. onCreate reads the caller's extras and picks a mode:
 * approval mode shows a free-text employee field, and the other mode shows an approver checklist
 * built from JSON stored in PrefsHelperB. showItem restores the previous choices into the views
 * before the click listeners are attached. Apply and reset each build a result Intent under the
 * companion keys; apply sends the current fields and reset sends fixed defaults.
 */
package com.solroren.lm.wmsmobile.ui.exceptional.list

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
import android.widget.Button
import android.widget.CalendarView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.ui.leave.list.LeaveTypeAdapter
import com.solroren.lm.wmsmobile.utilities.AppInfo
import com.solroren.lm.wmsmobile.utilities.DateUtils
import com.solroren.lm.wmsmobile.utilities.PrefsHelperB
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.savvi.rangedatepicker.CalendarPickerView
import com.shawnlin.numberpicker.NumberPicker
import kotlinx.android.synthetic.main.activity_filter.*
import kotlinx.android.synthetic.main.dialog_calendar_range.view.*
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.math.floor

class ExceptionalListFilterActivity : AppCompatActivity() {

    /**
     * Only created in the non-approval branch of onCreate, so it stays null in approval mode and
     * rvType is hidden there.
     */
    private var adapterLeaveType: LeaveTypeAdapter? = null
    private lateinit var bottomSheetDialog: BottomSheetDialog

    /**
     * Restored from ARG_IS_FILTER and changed by the toggles and date pickers, but
     * applyClickListener recomputes it from the current selections before sending it back.
     */
    private var isFiltered: Boolean = false
    private var isSorted: Boolean = false
    /**
     * Either "ASC" (oldest first) or "DESC" (latest first); reset always sends "DESC".
     */
    private var sortingStatus: String = "DESC"
    /**
     * Starts as "created_at" and becomes "exc_date" once either sort button is pressed; reset
     * sends "created_at" back.
     */
    private var sendOrderValue: String = "created_at"

    /**
     * Holds the ids 5, 6 and 7 of the checked toggle buttons; it is replaced by the ARG_TYPE_IDS
     * list from the extras when one is present.
     */
    private var exceptionalTypeIds: ArrayList<Int> = ArrayList()

    /**
     * Approver ids and names decoded from PrefsHelperB; these feed the checklist rows.
     */
    private var toAdapterTypeNames: ArrayList<String> = ArrayList()
    private var toAdapterTypeIds: ArrayList<String> = ArrayList()

    /**
     * Approver ids and names the user has ticked, seeded from the launching Intent and returned on
     * apply or reset so the selection survives the next launch.
     */
    private var toCacheTypeNames: ArrayList<String> = ArrayList()
    private var toCacheTypeIds: ArrayList<String> = ArrayList()

    /**
     * Only read from or shown in the employee field in approval mode; blank input is sent back as
     * an empty string.
     */
    private var usernameFilter = ""
    private var isApproval = false

    /**
     * Range ends in "yyyy-MM-dd", the form sent back to the caller; null or empty means no date
     * filter.
     */
    private var dateStart: String? = null
    private var dateEnd: String? = null
    /**
     * The same ends in "dd MMM yyyy", used only to build the "start - end" text in etStartDate.
     */
    private var displayStartDate: String? = null
    private var displayEndDate: String? = null

    /**
     * Wraps the incoming context with AppInfo.getBaseContextLanguage before the activity uses it,
     * so this screen's resources resolve through the returned context.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(AppInfo.getBaseContextLanguage(newBase))
    }

    /**
     * setStatusBar runs before setContentView so the window flags are in place when the layout is
     * first drawn.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setStatusBar()
        setContentView(R.layout.activity_filter)

        toAdapterTypeIds.clear()
        toCacheTypeNames.clear()
        // A missing extra counts as false, which selects the approver-checklist mode.
        isApproval = intent.getBooleanExtra("isApproval", false)
        if (isApproval) {
            tvEmployee.text = getString(R.string.employee)
            rvType.visibility = View.GONE
            etEmployee.visibility = View.VISIBLE

            usernameFilter = intent.getStringExtra("arg_username") ?: ""
            etEmployee.setText(usernameFilter)
        } else {
            tvEmployee.text = getString(R.string.approver)
            rvType.visibility = View.VISIBLE
            etEmployee.visibility = View.GONE

            // Approver ids and names
            val approverIds = PrefsHelperB.approverIds
            // Gson needs the TypeToken to recover the generic ArrayList<String> type at runtime;
            // an absent or empty preference leaves the list empty.
            if (approverIds != null && approverIds != "") {
                val gson = Gson()
                val typeIds =
                    object : TypeToken<ArrayList<String>>() {}.type
                toAdapterTypeIds = gson.fromJson(approverIds, typeIds)
            }
            val groupNames = PrefsHelperB.approverNames
            if (groupNames != null && groupNames != "") {
                val gson = Gson()
                val typeIds =
                    object : TypeToken<ArrayList<String>>() {}.type
                toAdapterTypeNames = gson.fromJson(groupNames, typeIds)
            }
            // Earlier approver choices come back through the launching Intent; getStringExtra
            // yields an empty list instead of null when the key is absent.
            toCacheTypeIds = getStringExtra("arg_type_cache_ids")
            toCacheTypeNames = getStringExtra("arg_type_cache_names")
            rvType.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
            // checkboxListener is a property initializer, so it already exists here even though it
            // is declared further down; it edits toCacheTypeIds and toCacheTypeNames as rows are
            // ticked.
            this.adapterLeaveType = LeaveTypeAdapter(
                toAdapterTypeNames,
                toAdapterTypeIds,
                this.checkboxListener,
                toCacheTypeIds
            )
            rvType.adapter = adapterLeaveType
            adapterLeaveType?.notifyDataSetChanged()
        }

        // Must run before itemTypeClickListener: setting isChecked on the toggles here fires no
        // listener yet, so the restored ids are not added to exceptionalTypeIds a second time.
        showItem()

        ivCloseWhite.setOnClickListener { finish() }
        resetDateClickListener()
        latestClickListener()
        oldestClickListener()
        itemTypeClickListener()
        itemDateClickListener()
        resetClickListener()
        applyClickListener()
    }

    /**
     * Copies the caller's extras into the fields and views; when there are no extras, the field
     * defaults stay and every toggle is cleared.
     */
    @SuppressLint("SetTextI18n")
    private fun showItem() {

        hideResetDateButton()

        val bundle = intent.extras
        if (bundle != null) {
            isSorted = bundle.getBoolean(ARG_IS_SORTING)
            // The non-null assertion throws if extras exist but ARG_SORTING_STATUS is missing.
            sortingStatus = bundle.getString(ARG_SORTING_STATUS)!!

            dateStart = bundle.getString(ARG_DATE_START)
            dateEnd = bundle.getString(ARG_DATE_END)

            if (bundle.getIntegerArrayList(ARG_TYPE_IDS) != null) {
                // Without a list under ARG_TYPE_IDS, the initial empty list is kept.
                exceptionalTypeIds = bundle.getIntegerArrayList(ARG_TYPE_IDS) as ArrayList<Int>
            }

            isFiltered = bundle.getBoolean(ARG_IS_FILTER)
        }

        // Unsorted leaves both sort buttons white; otherwise the matching condition method
        // highlights one and also sets sendOrderValue to "exc_date".
        if (isSorted) {
            if (sortingStatus == "ASC") oldestCondition() else latestCondition()
        } else {
            tvLatest.background = ContextCompat.getDrawable(this, R.color.white)
            tvLatest.setTextColor(ContextCompat.getColor(this, R.color.black))
            tvOldest.background = ContextCompat.getDrawable(this, R.color.white)
            tvOldest.setTextColor(ContextCompat.getColor(this, R.color.black))
        }

        // Only ids 5, 6 and 7 map to toggles; any other id in the list stays in exceptionalTypeIds
        // but checks nothing.
        if (isFiltered) {
            for (i in exceptionalTypeIds) {
                when (i) {
                   5 -> { tbNoRecord.isChecked = true }
                   6 -> { tbEarlyLeave.isChecked =  true }
                   7 -> { tbLateComing.isChecked =  true }
                }
            }

            val dateStart = this.dateStart
            // dateEnd is assumed to be set whenever dateStart is, since both are reformatted from
            // "yyyy-MM-dd" to "dd MMM yyyy" for the label.
            if (dateStart != null && dateStart != "") {
                displayStartDate = DateUtils.parse(dateStart, "yyyy-MM-dd", "dd MMM yyyy")
                displayEndDate = DateUtils.parse(dateEnd, "yyyy-MM-dd", "dd MMM yyyy")
                etStartDate.setText("$displayStartDate - $displayEndDate")
                showResetDateButton()
            } else {
                hideResetDateButton()
            }

        } else {
            tbNoRecord.isChecked = false
            tbEarlyLeave.isChecked = false
            tbLateComing.isChecked = false
        }

    }

    /**
     * Callbacks the adapter uses to mirror checkbox state into the cache lists; remove drops only
     * the first matching entry, and add does not check for duplicates.
     */
    private val checkboxListener =
        object : LeaveTypeAdapter.LeaveTypeItemListener {
            override fun onCheckedBox(leaveType: String) {
                toCacheTypeIds.add(leaveType)
            }

            override fun onUncheckedBox(leaveType: String) {
                toCacheTypeIds.remove(leaveType)
            }

            override fun onCheckedBoxName(apprName: String) {
                toCacheTypeNames.add(apprName)
            }

            override fun onUncheckedBoxName(apprName: String) {
                toCacheTypeNames.remove(apprName)
            }
        }

    /**
     * Each toggle adds or removes its own id; isFiltered drops to false only when the last id is
     * removed, even if a date is still set, which is why apply recomputes it.
     */
    private fun itemTypeClickListener() {
        tbNoRecord.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                exceptionalTypeIds.add(5)
                isFiltered = true
            } else {
                exceptionalTypeIds.remove(5)
                if (exceptionalTypeIds.isEmpty()) isFiltered = false
            }
        }
        tbEarlyLeave.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                exceptionalTypeIds.add(6)
                isFiltered = true
            } else {
                exceptionalTypeIds.remove(6)
                if (exceptionalTypeIds.isEmpty()) isFiltered = false
            }
        }
        tbLateComing.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                exceptionalTypeIds.add(7)
                isFiltered = true
            } else {
                exceptionalTypeIds.remove(7)
                if (exceptionalTypeIds.isEmpty()) isFiltered = false
            }
        }
    }

    private fun itemDateClickListener() {
        etStartDate.setOnClickListener {
            showDateBottom()
        }
    }

    /**
     * Clears the lists first, so the result carries empty lists plus the default sort and order
     * values.
     */
    private fun resetClickListener() {
        btnReset.setOnClickListener {
            exceptionalTypeIds.clear()
            toCacheTypeIds.clear()
            toCacheTypeNames.clear()

            val intent = Intent()
            intent.putExtra(ARG_SORTING_STATUS, "DESC")
            intent.putExtra(ARG_IS_SORTING, false)
            intent.putExtra(ARG_IS_FILTER, false)
            intent.putExtra(ARG_DATE_START, "")
            intent.putExtra(ARG_DATE_END, "")
            intent.putExtra("arg_username", "")
            intent.putExtra(ARG_ORDER_VALUE, "created_at")
            intent.putExtra(ARG_TYPE_IDS, exceptionalTypeIds)
            intent.putStringArrayListExtra("arg_type_cache_ids", toCacheTypeIds)
            intent.putStringArrayListExtra("arg_type_cache_names", toCacheTypeNames)
            // ARG_IS_RESET true lets the caller tell this result apart from an apply that happens
            // to carry the same defaults.
            intent.putExtra(ARG_IS_RESET, true)
            setResult(Activity.RESULT_OK, intent)
            finish()
        }
    }

    /**
     * Clears only the stored dates and the label; the display strings keep their old values, but
     * apply reads dateStart, so the date filter is dropped.
     */
    private fun resetDateClickListener() {
        ivCloseRedWrapper.setOnClickListener {
            this.dateStart = null
            this.dateEnd = null
            etStartDate.setText(R.string.tap_to_set)
            ivCloseRedWrapper.visibility = View.GONE
        }
    }

    private fun showResetDateButton() {
        ivCloseRedWrapper.visibility = View.VISIBLE
    }

    private fun hideResetDateButton() {
        ivCloseRedWrapper.visibility = View.GONE
    }

    private fun oldestClickListener() {
        tvOldest.setOnClickListener {
            oldestCondition()
        }
    }

    /**
     * Highlights tvOldest, resets tvLatest, and records ascending order; latestCondition is its
     * mirror with "DESC".
     */
    private fun oldestCondition() {

        tvLatest.background = ContextCompat.getDrawable(this, R.color.white)
        tvLatest.setTextColor(ContextCompat.getColor(this, R.color.black))

        tvOldest.background = ContextCompat.getDrawable(this, R.color.mainSolroren)
        tvOldest.setTextColor(ContextCompat.getColor(this, R.color.white))

        sortingStatus = "ASC"

        // Both sort directions share the same order column; only sortingStatus tells them apart.
        sendOrderValue = "exc_date"

        isSorted = true
    }

    private fun latestClickListener() {
        tvLatest.setOnClickListener {
            latestCondition()
        }
    }

    private fun latestCondition() {

        tvLatest.background = ContextCompat.getDrawable(this, R.color.mainSolroren)
        tvLatest.setTextColor(ContextCompat.getColor(this, R.color.white))

        tvOldest.background = ContextCompat.getDrawable(this, R.color.white)
        tvOldest.setTextColor(ContextCompat.getColor(this, R.color.black))

        sortingStatus = "DESC"

        sendOrderValue = "exc_date"

        isSorted = true

    }

    /**
     * Builds a range calendar bottom sheet covering fifteen years before and after the current
     * year, and writes the chosen range into the date fields.
     */
    @SuppressLint("SimpleDateFormat", "SetTextI18n")
    private fun showDateBottom() {

        val inflater = layoutInflater
        val dialogView = inflater.inflate(R.layout.dialog_calendar_range, null)
        bottomSheetDialog = BottomSheetDialog(dialogView.context)
        bottomSheetDialog.setContentView(dialogView)
        bottomSheetDialog.show()

        // Range of selectable years
        val previousYear = Date().year + 1900 - 15
        // Date.getYear counts from 1900, hence the added 1900; with current year Y the pickable
        // span runs from January 1 of Y-15 to January 1 of Y+16.
        val currentYear = Date().year + 1900
        val lastYear = Date().year + 1900 + 15

        val startYear = previousYear
        val startMonth = 0 // January
        val startDay = 1
        val calendarStart = Calendar.getInstance()
        // Calendar's indexed set(year, month, day) leaves the time of day at the current time;
        // month 0 is January.
        calendarStart[startYear, startMonth] = startDay

        val endYear = lastYear + 1
        val endMonth = 0 // January
        val endDay = 1
        val calendarEnd = Calendar.getInstance()
        calendarEnd[endYear, endMonth] = endDay

        // The same asset font is applied to the calendar body, dates and titles.
        val font: Typeface = Typeface.createFromAsset(
            assets, "fonts/OpenSans-Regular.ttf"
        )

        dialogView.calendar_view.typeface = font
        dialogView.calendar_view.setDateTypeface(font)
        dialogView.calendar_view.setTitleTypeface(font)

        // Preselects the stored range when one exists; dateEnd must then also parse as
        // "yyyy-MM-dd" or the parse throws.
        if (dateStart != null && dateStart != "") {

            val startDate = SimpleDateFormat("yyyy-MM-dd").parse(dateStart)
            val endDate = SimpleDateFormat("yyyy-MM-dd").parse(dateEnd)

            dialogView.calendar_view.init(
                calendarStart.time,
                calendarEnd.time,
                SimpleDateFormat("MMMM yyyy", Locale(AppInfo.getLanguage(this)))
            )
                .inMode(CalendarPickerView.SelectionMode.RANGE).withSelectedDates(
                    listOf(startDate, endDate)
                )
        } else {
            // With no stored range, today is preselected as a single date.
            dialogView.calendar_view.init(
                calendarStart.time,
                calendarEnd.time,
                SimpleDateFormat("MMMM yyyy", Locale(AppInfo.getLanguage(this)))
            )
                .inMode(CalendarPickerView.SelectionMode.RANGE)
                .withSelectedDate(Date())
        }

        dialogView.findViewById<Button>(R.id.picker_choose).setOnClickListener {

            // In RANGE mode the first and last selected dates are taken as the range ends; a
            // single-day pick yields equal start and end.
            val dates = dialogView.calendar_view.selectedDates

            displayStartDate = SimpleDateFormat("dd MMM yyyy").format(dates[0])
            dateStart = SimpleDateFormat("yyyy-MM-dd").format(dates[0])
            displayEndDate =
                SimpleDateFormat("dd MMM yyyy").format(dates[dates.size - 1])
            dateEnd = SimpleDateFormat("yyyy-MM-dd").format(dates[dates.size - 1])


            etStartDate.setText("$displayStartDate - $displayEndDate")

            // Picking a range alone marks the filter active and reveals the clear button.
            isFiltered = true
            showResetDateButton()

            bottomSheetDialog.dismiss()

        }

        // Handler Date Month Clicked
        dialogView.findViewById<LinearLayout>(R.id.picker_date).setOnClickListener {

            val layoutManager = dialogView.calendar_view.layoutManager

            // Determine the first visible position
            val firstVisibleItemPosition =
                (layoutManager as LinearLayoutManager).findFirstVisibleItemPosition()

            // The calendar starts at January of previousYear, so each adapter position is one
            // month: position 183 gives month 183 % 12 = 3 (April) and year previousYear + 15.
            val middleItemPosition = firstVisibleItemPosition.toDouble()

            // Determine month and year
            val month = middleItemPosition.toInt() % 12
            val year = previousYear + floor(middleItemPosition / 12).toInt()
            showMonthYearDialog(previousYear, lastYear, dialogView, month, year)

        }
    }

    /**
     * Lets the user jump the range calendar to a month and year chosen from two number pickers
     * seeded with the currently visible month.
     */
    private fun showMonthYearDialog(
        minYear: Int,
        maxYear: Int,
        dialogView: View,
        currMonth: Int,
        currYear: Int
    ) {
        val builder = AlertDialog.Builder(this, R.style.ActionThemeDialog)
        //inflate layout from xml
        val layoutInflater = layoutInflater
        val dialogMonthYear = layoutInflater.inflate(R.layout.dialog_month_picker, null)
        //find views by ids
        val pickerMonth = dialogMonthYear.findViewById<NumberPicker>(R.id.picker_month)
        val pickerYear = dialogMonthYear.findViewById<NumberPicker>(R.id.picker_year)
        //cancel
        val relativeCancel =
            dialogMonthYear.findViewById<RelativeLayout>(R.id.relative_cancel) as RelativeLayout
        val relativeChoose =
            dialogMonthYear.findViewById<RelativeLayout>(R.id.relative_choose) as RelativeLayout

        Calendar.getInstance()

        val font: Typeface = Typeface.createFromAsset(
            assets, "fonts/OpenSans-Regular.ttf"
        )

        pickerMonth.typeface = font
        pickerYear.typeface = font

        // Month indices 0 to 11 match both Months and Calendar's month numbering, so the picker
        // value can go straight into Calendar.set.
        pickerMonth.minValue = 0 // index of first element in data
        pickerMonth.maxValue = Months.size - 1 // index of last element in data
        pickerMonth.wrapSelectorWheel = true
        pickerMonth.displayedValues = Months

        //current month
        pickerMonth.value = currMonth

        //formatter value
        pickerMonth.setFormatter { value -> Months[value] }

        // Limits years to previousYear through lastYear, the same span the range calendar shows
        // apart from its extra final January.
        pickerYear.minValue = minYear
        pickerYear.maxValue = maxYear
        pickerYear.value = currYear

        builder.setView(dialogMonthYear)
        val dialog = builder.create()
        dialog.show()

        relativeChoose.setOnClickListener {

            val calendarNew = Calendar.getInstance()

            // Day 28 exists in every month, so setting year and month never rolls the lenient
            // Calendar into the next month.
            val myMonth = 28 // day of month
            calendarNew[pickerYear.value, pickerMonth.value] = myMonth

            // Only scrolls the range calendar; the selected dates and date fields are left
            // unchanged.
            dialogView.calendar_view.scrollToDate(calendarNew.time)

            dialog.dismiss()
        }
        relativeCancel.setOnClickListener { dialog.dismiss() }
    }

    /**
     * Wires a single-date CalendarView dialog: tag "start" sets the start date and any other tag
     * sets the end date, and whichever end is still empty copies the chosen date.
     */
    @SuppressLint("SimpleDateFormat")
    private fun calendarNewListener(dialogView: View, dialog: AlertDialog, tag: String) {
        // Writes the tapped day back into the view's own date so that rlSetDate reads it through
        // CalendarView.date.
        dialogView.findViewById<CalendarView>(R.id.calendarNew).setOnDateChangeListener { _, year, month, dayOfMonth ->

            val calendar = Calendar.getInstance()
            calendar.set(Calendar.YEAR, year)
            calendar.set(Calendar.MONTH, month)
            calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth)

            val milliTime = calendar.timeInMillis

            dialogView.findViewById<CalendarView>(R.id.calendarNew).setDate(milliTime, false, true)

        }

        dialogView.findViewById<RelativeLayout>(R.id.rlSetDate).setOnClickListener {
            try {
                val myDate: Date =
                    Date(dialogView.findViewById<CalendarView>(R.id.calendarNew).date)

                val displayDate = SimpleDateFormat("dd MMM yyyy").format(myDate)
                val sendDate = SimpleDateFormat("yyyy-MM-dd").format(myDate)

                if (tag == "start") {
                    this.dateStart = sendDate
                    this.displayStartDate = displayDate
                    etStartDate.setText(displayStartDate)

                    // When no end has been chosen yet, the range collapses to the single start
                    // day.
                    if (this.displayEndDate == null) {
                        this.dateEnd = this.dateStart
                    }

                    isFiltered = true

                    showResetDateButton()

                } else {
                    this.dateEnd = sendDate
                    this.displayEndDate = displayDate

                    // When the end is chosen first, the start copies it so the range stays one
                    // day; the label keeps showing the start date.
                    if (displayStartDate == null) {
                        etStartDate.setText(displayEndDate)
                        this.dateStart = this.dateEnd
                    } else {
                        etStartDate.setText(displayStartDate)
                    }

                    isFiltered = true

                    showResetDateButton()

                }
                dialog.dismiss()

            } catch (e: Exception) {
            }
        }
    }

    /**
     * Opens a full-window light-themed dialog for one date and passes the tag on to
     * calendarNewListener, which decides whether the pick becomes the start or the end.
     */
    @SuppressLint("InflateParams")
    private fun showCalendarDialog(tag: String) {
        val builder = AlertDialog.Builder(this, android.R.style.Theme_Light)

        //inflate layout from xml
        val dialogView = layoutInflater.inflate(R.layout.dialog_date_range_filter, null)

        builder.setView(dialogView)
        val dialog = builder.create()
        // requestWindowFeature is called before show, since window features must be requested
        // before the dialog's content is installed.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.show()

        // The status bar is styled after show, once the dialog's window exists.
        setStatusBarDialog(dialog)

        dialogView.findViewById<LinearLayout>(R.id.ivBack).setOnClickListener {
            dialog.cancel()
        }

        dialogView.findViewById<RelativeLayout>(R.id.changeCalendarMonth).setOnClickListener {
            AppInfo.getMonthYearBottom(this, dialogView)
        }

        calendarNewListener(dialogView, dialog, tag)
    }

    /**
     * Recomputes isFiltered from scratch and returns every current choice to the caller with
     * ARG_IS_RESET false.
     */
    private fun applyClickListener() {
        btnApply.setOnClickListener {

            // Blank or whitespace-only input becomes an empty username and, taken alone, no
            // filter.
            usernameFilter = etEmployee.text.toString().trim()
            isFiltered = if (usernameFilter != "") {
                true
            } else {
                usernameFilter = ""
                false
            }
            // A date, a type toggle or any cached approver each forces the filter on, whatever the
            // username check decided.
            if (!this.dateStart.isNullOrEmpty()) isFiltered = true

            if (exceptionalTypeIds.isNotEmpty() || toCacheTypeNames.isNotEmpty() || toCacheTypeIds.isNotEmpty()) isFiltered =
                true


            val intent = Intent()
            intent.putExtra(ARG_SORTING_STATUS, sortingStatus)
            intent.putExtra(ARG_IS_SORTING, isSorted)
            intent.putExtra(ARG_IS_FILTER, isFiltered)
            intent.putExtra(ARG_DATE_START, this.dateStart)
            intent.putExtra(ARG_DATE_END, this.dateEnd)
            intent.putExtra("arg_username", usernameFilter)
            intent.putExtra(ARG_ORDER_VALUE, sendOrderValue)
            intent.putExtra(ARG_TYPE_IDS, exceptionalTypeIds)
            intent.putStringArrayListExtra("arg_type_cache_ids", toCacheTypeIds)
            intent.putStringArrayListExtra("arg_type_cache_names", toCacheTypeNames)
            // In approval mode the approver cache lists still go back, unchanged from what the
            // caller sent.
            intent.putExtra(ARG_IS_RESET, false)
            setResult(Activity.RESULT_OK, intent)
            finish()
        }
    }

    /**
     * Lets the layout draw under the status bar: API levels 19 and 20 get a translucent bar, and
     * 21 and above clear that flag and use a transparent bar colour instead.
     */
    private fun setStatusBar() {
        if (Build.VERSION.SDK_INT in 19..20) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        }
        if (Build.VERSION.SDK_INT >= 19) {
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        }
        if (Build.VERSION.SDK_INT >= 21) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            window.statusBarColor = Color.TRANSPARENT
        }
    }

    /**
     * Applies the same status bar styling to a dialog window; the safe calls skip each step if the
     * dialog has no window.
     */
    private fun setStatusBarDialog(dialog: AlertDialog) {
        if (Build.VERSION.SDK_INT in 19..20) {
            dialog.window?.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        }

        if (Build.VERSION.SDK_INT >= 19) {
            @Suppress("DEPRECATION")
            dialog.window?.decorView?.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        }
        if (Build.VERSION.SDK_INT >= 21) {
            dialog.window?.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            dialog.window?.statusBarColor = Color.TRANSPARENT
        }

        // API levels 27 and 28 get the translucent flag back after it was cleared by the previous
        // block.
        if (Build.VERSION.SDK_INT in 27..28) {
            dialog.window?.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        }

    }

    // DATA

    private fun getStringExtra(key: String): ArrayList<String> {
        // Returns the string list stored under key, or a new empty list, so callers never receive
        // null.
        return if (intent.getStringArrayListExtra(key) != null) {
            (intent.getStringArrayListExtra(key) ?: ArrayList())
        } else {
            ArrayList()
        }
    }


    /**
     * Extra keys shared with the caller that launches this screen and reads its result.
     */
    companion object {
        const val ARG_IS_SORTING = "arg_is_sorting"

        const val ARG_IS_FILTER = "arg_is_filter"

        const val ARG_IS_RESET = "arg_is_reset"

        const val ARG_SORTING_STATUS = "arg_sorting_status"

        const val ARG_ORDER_VALUE = "arg_order_value"

        const val ARG_DATE_START = "arg_date_start"

        const val ARG_DATE_END = "arg_date_end"

        const val ARG_TYPE_IDS = "arg_type_ids"


        /**
         * Picker labels indexed 0 to 11, used both as the month picker's displayed values and in
         * its formatter.
         */
        private val Months = arrayOf(
            "January",
            "February",
            "March",
            "April",
            "May",
            "June",
            "July",
            "August",
            "September",
            "October",
            "November",
            "December"
        )

    }
}
