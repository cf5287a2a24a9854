/*
 * Lets the user choose a sort order, a date range, and either an employee name or a set of
 * approvers, then hands those choices back to the launching screen as result extras. onCreate
 * reads the launching intent to pick the mode and restore earlier choices, and showItem paints the
 * sort buttons and the date text from them. Taps on the sort buttons, the date field and the
 * reset-date icon update shared fields: sort state, dateStart/dateEnd, isFiltered and the toCache
 * lists. Apply packs those fields into an Intent with RESULT_OK and finishes, while Reset sends
 * fixed defaults instead. Dates are kept as yyyy-MM-dd for sending and dd MMM yyyy for display.
 */
package com.solroren.lm.wmsmobile.ui.overtime.list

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
import androidx.recyclerview.widget.RecyclerView
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.ui.leave.list.LeaveTypeAdapter
import com.solroren.lm.wmsmobile.utilities.AppInfo
import com.solroren.lm.wmsmobile.utilities.DateUtils
import com.solroren.lm.wmsmobile.utilities.PrefsHelperB
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.gson.Gson
import com.savvi.rangedatepicker.CalendarPickerView
import com.shawnlin.numberpicker.NumberPicker
import kotlinx.android.synthetic.main.activity_filter_overtime.*
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class OvertimeListFilterActivity : AppCompatActivity() {
    /**
     * Stays false until a sort button is tapped or arg_is_sorting comes in true; while false,
     * showItem leaves both sort buttons white with black text.
     */
    private var isSorted: Boolean = false
    /**
     * "ASC" means oldest first and any other value means latest first; returned as
     * arg_sorting_status.
     */
    private var sortingStatus: String = "DESC"
    private lateinit var bottomSheetDialog: BottomSheetDialog
    /**
     * Kept in yyyy-MM-dd form for the result extras; null or empty dateStart means no date filter,
     * which is what applyClickListener checks.
     */
    private var dateStart: String? = null
    private var dateEnd: String? = null
    /**
     * Human-readable dd MMM yyyy copies of the chosen dates, used only for the text in
     * etStartDate.
     */
    private var displayStartDate: String? = null
    private var displayEndDate: String? = null
    /**
     * Returned as arg_username; applyClickListener rebuilds it from etEmployee's trimmed text, so
     * an empty field sends "".
     */
    private var usernameFilter: String = ""
    private var isApproval: Boolean = false
    private var isFiltered: Boolean = false
    private var adapterLeaveType: LeaveTypeAdapter? = null
    /**
     * Approver names and ids read from preferences and given to the adapter as two lists decoded
     * separately.
     */
    private var toAdapterTypeNames = ArrayList<String>()
    private var toAdapterTypeIds = ArrayList<String>()

    /**
     * Approvers currently checked; seeded from the intent's cached extras, changed by
     * checkboxListener and returned as arg_type_cache_ids and arg_type_cache_names.
     */
    private var toCacheTypeNames = ArrayList<String>()
    private var toCacheTypeIds = ArrayList<String>()
    /**
     * Returned as arg_order_value: "id" until either sort button is tapped, after which both
     * latestCondition and oldestCondition set "ot_date".
     */
    private var sendOrderValue: String = "id"

    /**
     * Routes the base context through AppInfo.getBaseContextLanguage before the activity uses it,
     * so resource lookups such as getString go through the returned context.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(AppInfo.getBaseContextLanguage(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Window flags are set before the layout is inflated by setContentView.
        setStatusBar()
        setContentView(R.layout.activity_filter_overtime)

        toAdapterTypeIds.clear()
        toCacheTypeNames.clear()

        // Cek apakah ini dari Approvals atau Overtime
        isApproval = intent.getBooleanExtra("isApproval", false)

        if (isApproval) {
            // Jika dari Approvals, tampilkan EditText untuk filter berdasarkan Employee
            tvEmployee.text = getString(R.string.employee)
            rvType.visibility = View.GONE
            etEmployee.visibility = View.VISIBLE
            // orEmpty turns a missing arg_username extra into "", so the field and usernameFilter
            // are never null.
            usernameFilter = intent.getStringExtra("arg_username").orEmpty()
            etEmployee.setText(usernameFilter)
        } else {
            // Jika dari Overtime, tampilkan RecyclerView untuk filter berdasarkan Approver
            tvEmployee.text = getString(R.string.approver)
            rvType.visibility = View.VISIBLE
            etEmployee.visibility = View.GONE

            // Preferences hold the ids as a JSON array of strings, decoded with
            // StringListTypeToken; a null or empty preference leaves toAdapterTypeIds empty.
            val typeStrings = PrefsHelperB.getApproverIds()
            if (typeStrings != null && typeStrings != "") {
                var list: ArrayList<String> = arrayListOf()
                val gson = Gson()
                val value = typeStrings
                list = gson.fromJson(value, StringListTypeToken().type)
                toAdapterTypeIds = list
            }

            // Names are decoded the same way as the ids.
            val typeName = PrefsHelperB.getApproverNames()
            if (typeName != null && typeName != "") {
                var list: ArrayList<String> = arrayListOf()
                val gson = Gson()
                val value = typeName
                list = gson.fromJson(value, StringListTypeToken().type)
                toAdapterTypeNames = list
            }

            // Get from Cache
            toCacheTypeIds = getStringExtra("arg_type_cache_ids")
            toCacheTypeNames = getStringExtra("arg_type_cache_names")

            rvType.layoutManager = LinearLayoutManager(this)
            // toCacheTypeIds goes in as the adapter's last argument, the same list that
            // checkboxListener later adds to and removes from.
            adapterLeaveType =
                LeaveTypeAdapter(
                    toAdapterTypeNames,
                    toAdapterTypeIds,
                    checkboxListener,
                    toCacheTypeIds
                )
            rvType.adapter = adapterLeaveType
            adapterLeaveType?.notifyDataSetChanged()
        }

        // Runs after the mode setup; it reads the sort and date extras and sets up the sort
        // buttons and the date field.
        showItem()

        ivCloseWhite.setOnClickListener { finish() }

        latestClickListener()
        oldestClickListener()

        itemDateClickListener()
        resetDateClickListener()

        resetClickListener()
        applyClickListener()
    }

    private fun hideResetDateButton() {
        ivCloseRedWrapper.visibility = View.GONE
    }

    @SuppressLint("SetTextI18n")
    private fun showItem() {

        // The reset-date icon starts hidden and is shown again only when a saved date filter is
        // restored below.
        hideResetDateButton()

        val extras = intent.extras
        extras?.let {
            // Bundle.getBoolean gives false for a missing key, so a caller that sends nothing
            // starts unsorted and unfiltered.
            isSorted = it.getBoolean("arg_is_sorting")
            sortingStatus = it.getString("arg_sorting_status")!!
            dateStart = it.getString("arg_date_start")
            dateEnd = it.getString("arg_date_end")
            isFiltered = it.getBoolean("arg_is_filter")
        }

        // Only "ASC" selects oldest; every other status, including "DESC", highlights latest.
        if (isSorted) {
            if (sortingStatus == "ASC") {
                oldestCondition()
            } else {
                latestCondition()
            }
        } else {
            tvLatest.background = ContextCompat.getDrawable(this, R.color.white)
            tvLatest.setTextColor(ContextCompat.getColor(this, R.color.black))
            tvOldest.background = ContextCompat.getDrawable(this, R.color.white)
            tvOldest.setTextColor(ContextCompat.getColor(this, R.color.black))
        }

        // A date range is restored only when arg_is_filter is true and arg_date_start is
        // non-empty; the end date is converted the same way and both are shown as "start - end".
        if (isFiltered) {
            if (dateStart != null && dateStart != "") {
                displayStartDate = DateUtils.parse(dateStart, "yyyy-MM-dd", "dd MMM yyyy")
                displayEndDate = DateUtils.parse(dateEnd, "yyyy-MM-dd", "dd MMM yyyy")
                etStartDate.setText("$displayStartDate - $displayEndDate")
                showResetDateButton()
            } else {
                hideResetDateButton()
            }
        }
    }

    @SuppressLint("SimpleDateFormat")
    private fun calendarNewListener(
        view: View,
        alertDialog: AlertDialog,
        source: String
    ) {
        view.findViewById<CalendarView>(R.id.calendarNew)
            .setOnDateChangeListener { _, year, month, dayOfMonth ->

                val calendar = Calendar.getInstance()

                calendar.set(Calendar.YEAR, year)
                calendar.set(Calendar.MONTH, month)
                calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth)

                val milliTime = calendar.timeInMillis

                view.findViewById<CalendarView>(R.id.calendarNew).setDate(milliTime, false, true)
            }

        view.findViewById<RelativeLayout>(R.id.rlSetDate).setOnClickListener {
            try {
                val time = Date(view.findViewById<CalendarView>(R.id.calendarNew).date)
                val timeFormatted = SimpleDateFormat("dd MMM yyyy").format(time)
                val timeUnformatted = SimpleDateFormat("yyyy-MM-dd").format(time)
                if (source == "start") {
                    dateStart = timeUnformatted
                    displayStartDate = timeFormatted

                    etStartDate.setText(displayStartDate)
                    if (displayEndDate == null) {
                        dateEnd = dateStart
                    }

                    isFiltered = true
                    showResetDateButton()


                } else {
                    dateEnd = timeUnformatted
                    displayEndDate = timeFormatted

                    if (displayStartDate == null) {
                        etStartDate.setText(displayEndDate)
                        dateStart = dateEnd
                    } else {
                        etStartDate.setText(displayStartDate)
                    }


                    isFiltered = true
                    showResetDateButton()
                }
                alertDialog.dismiss()

            } catch (e: Exception) {

            }
        }
    }

    private fun showResetDateButton() {
        ivCloseRedWrapper.visibility = View.VISIBLE
    }

    /**
     * Each sort button only records its choice in the fields; nothing is sent until Apply.
     */
    private fun latestClickListener() {
        tvLatest.setOnClickListener { latestCondition() }
    }

    private fun oldestClickListener() {
        tvOldest.setOnClickListener { oldestCondition() }
    }

    /**
     * Highlights Oldest, clears Latest, and records ascending order on ot_date as an active sort.
     */
    private fun oldestCondition() {
        tvLatest.background = ContextCompat.getDrawable(this, R.color.white)
        tvLatest.setTextColor(ContextCompat.getColor(this, R.color.black))
        tvOldest.background = ContextCompat.getDrawable(this, R.color.mainSolroren)
        tvOldest.setTextColor(ContextCompat.getColor(this, R.color.white))

        this.sortingStatus = "ASC"
        this.sendOrderValue = "ot_date"
        this.isSorted = true

    }

    /**
     * Keeps toCacheTypeIds and toCacheTypeNames in step with the adapter's checkboxes;
     * ArrayList.remove on a value that is not in the list does nothing.
     */
    private val checkboxListener = object : LeaveTypeAdapter.LeaveTypeItemListener {

        override fun onCheckedBox(status: String) {
            toCacheTypeIds.add(status)
        }

        override fun onCheckedBoxName(status: String) {
            toCacheTypeNames.add(status)
        }

        override fun onUncheckedBox(status: String) {
            toCacheTypeIds.remove(status)
        }

        override fun onUncheckedBoxName(status: String) {
            toCacheTypeNames.remove(status)
        }
    }

    /**
     * Always returns a list, never null: the intent's string ArrayList extra, or a new empty list
     * when the key is missing.
     */
    private fun getStringExtra(name: String): ArrayList<String> {

        return if (intent.getStringArrayListExtra(name) != null) {
            intent.getStringArrayListExtra(name) ?: arrayListOf()
        } else {
            arrayListOf()
        }
    }

    /**
     * Highlights Latest, clears Oldest, and records descending order on ot_date as an active sort.
     */
    private fun latestCondition() {
        tvLatest.background = ContextCompat.getDrawable(this, R.color.mainSolroren)
        tvLatest.setTextColor(ContextCompat.getColor(this, R.color.white))
        tvOldest.background = ContextCompat.getDrawable(this, R.color.white)
        tvOldest.setTextColor(ContextCompat.getColor(this, R.color.black))

        this.isSorted = true
        this.sortingStatus = "DESC"
        this.sendOrderValue = "ot_date"
    }

    /**
     * Clearing dateStart and dateEnd is what stops applyClickListener from counting a date filter;
     * the field returns to the tap_to_set text.
     */
    private fun resetDateClickListener() {
        ivCloseRedWrapper.setOnClickListener {
            dateStart = null
            dateEnd = null
            etStartDate.setText(R.string.tap_to_set)
            ivCloseRedWrapper.visibility = View.GONE

        }
    }

    /**
     * Tapping the date field opens the range picker bottom sheet.
     */
    private fun itemDateClickListener() {
        etStartDate.setOnClickListener {
            showDateBottom()
        }
    }

    /**
     * Shows a range-selection calendar in a bottom sheet, preselecting the saved range or today;
     * its Choose button writes the range back into the fields, and its month header opens
     * showMonthYearDialog.
     */
    @SuppressLint("SimpleDateFormat", "SetTextI18n")
    private fun showDateBottom() {
        val inflater = layoutInflater
        val view: View = inflater.inflate(R.layout.dialog_calendar_range, null)

        bottomSheetDialog = BottomSheetDialog(view.context)
        bottomSheetDialog.setContentView(view)
        bottomSheetDialog.show()


        // Date.year counts years since 1900, so the +1900 below turns these into calendar years:
        // with a current year Y the picker runs from January 1 of Y-15 to January 1 of Y+16.
        val today = Date().year
        val yearOne = Date().year - 15
        val yearTwo = Date().year + 15

        val yearOneFinal = yearOne + 1900
        val yearTwoFinal = yearTwo + 1900
        val calendarOne = Calendar.getInstance()
        calendarOne.set(yearOneFinal, 0, 1)

        val lastYear = Calendar.getInstance()
        // The upper bound is January 1 of the year after yearTwoFinal, so every day of
        // yearTwoFinal lies before it.
        lastYear.set(yearTwoFinal + 1, 0, 1)

        // The OpenSans asset font is loaded and applied to the picker's general, date and title
        // text.
        val fontName = "fonts/OpenSans-Regular.ttf"
        val typeface =
            Typeface.createFromAsset(assets, fontName)
        view.findViewById<CalendarPickerView>(R.id.calendar_view).apply {
            setTypeface(typeface)
            setDateTypeface(typeface)
            setTitleTypeface(typeface)
        }

        // With a saved range, both ends are parsed from yyyy-MM-dd and preselected in RANGE mode;
        // otherwise only today is selected.
        if (dateStart != null && dateStart != "") {

            val calendarTwo = SimpleDateFormat("yyyy-MM-dd").parse(dateStart)
            val lastCalendar = SimpleDateFormat("yyyy-MM-dd").parse(dateEnd)

            val dateList = arrayOf(calendarTwo, lastCalendar)
            val dateOnTrip: List<Date> = dateList.toList()

            view.findViewById<CalendarPickerView>(R.id.calendar_view)
                .init(
                    calendarOne.time,
                    lastYear.time,
                    SimpleDateFormat("MMMM yyyy", Locale(AppInfo.getLanguage(this)))
                ).inMode(CalendarPickerView.SelectionMode.RANGE)
                .withSelectedDates(dateOnTrip)


        } else {
            view.findViewById<CalendarPickerView>(R.id.calendar_view)
                .init(
                    calendarOne.time,
                    lastYear.time,
                    SimpleDateFormat("MMMM yyyy", Locale(AppInfo.getLanguage(this)))
                )
                .inMode(CalendarPickerView.SelectionMode.RANGE)
                .withSelectedDate(Date())
        }

        // The first and last selected dates become start and end, so picking a single day gives
        // start equal to end; both formats are stored before the sheet closes.
        view.findViewById<Button>(R.id.picker_choose).setOnClickListener {
            val dates: MutableList<Date> = view.findViewById<CalendarPickerView>(R.id.calendar_view).selectedDates
            displayStartDate = SimpleDateFormat("dd MMM yyyy").format(dates[0])
            dateStart = SimpleDateFormat("yyyy-MM-dd").format(dates[0])
            displayEndDate = SimpleDateFormat("dd MMM yyyy").format(dates[dates.size - 1])
            dateEnd = SimpleDateFormat("yyyy-MM-dd").format(dates[dates.size - 1])

            etStartDate.setText("$displayStartDate - $displayEndDate")
            isFiltered = true
            showResetDateButton()
            bottomSheetDialog.dismiss()
        }

        // Each row of the picker is one month counted from January of yearOneFinal, so the first
        // visible position p maps to month p % 12 and year yearOneFinal + p / 12; for example
        // position 27 gives month index 3 (April) in yearOneFinal + 2.
        view.findViewById<LinearLayout>(R.id.picker_date).setOnClickListener {

            val manager: RecyclerView.LayoutManager =
                view.findViewById<CalendarPickerView>(R.id.calendar_view).layoutManager!!
            val posi = (manager as LinearLayoutManager).findFirstVisibleItemPosition()

            var monthShow = posi % 12
            monthShow = Math.floor(monthShow.toDouble()).toInt()

            var yearShow = posi / 12
            yearShow = Math.floor(yearShow.toDouble()).toInt()
            yearShow += yearOneFinal

            showMonthYearDialog(yearOneFinal, yearTwoFinal, view, monthShow, yearShow)
        }
    }

    /**
     * Lets the user jump the range picker to a month and year: the month wheel holds indexes 0..11
     * shown as names, the year wheel spans yearOne..yearTwo, and both start at the month currently
     * in view.
     */
    private fun showMonthYearDialog(
        yearOne: Int,
        yearTwo: Int,
        viewDateRange: View,
        currMonth: Int,
        currYear: Int
    ) {
        val builder = AlertDialog.Builder(this, R.style.ActionThemeDialog)
        val inflater = layoutInflater
        val dialogView = inflater.inflate(R.layout.dialog_month_picker, null)

        val picker = dialogView.findViewById<NumberPicker>(R.id.picker_month)
        val picker_year = dialogView.findViewById<NumberPicker>(R.id.picker_year)
        val relative_cancel = dialogView.findViewById<RelativeLayout>(R.id.relative_cancel)
        val relative_choose = dialogView.findViewById<RelativeLayout>(R.id.relative_choose)

        val cal = Calendar.getInstance()

        val fontName = "fonts/OpenSans-Regular.ttf"
        val typeface =
            Typeface.createFromAsset(assets, fontName)
        picker.typeface = typeface
        picker_year.typeface = typeface

        picker.minValue = 0
        picker.maxValue = Months.size - 1
        picker.wrapSelectorWheel = true
        picker.displayedValues = Months
        picker.value = currMonth
        // The formatter maps each wheel index to its name in Months, so the index matches
        // Calendar's zero-based month.
        picker.formatter = NumberPicker.Formatter { value -> Months[value] }

        picker_year.minValue = yearOne
        picker_year.maxValue = yearTwo
        picker_year.value = currYear

        var alertDialog: AlertDialog? = null

        builder.setView(dialogView)
        alertDialog = builder.create()

        alertDialog.show()

        relative_choose.setOnClickListener {
            val cal = Calendar.getInstance()
            // Indexed assignment calls Calendar.set(year, month, 28); day 28 exists in every
            // month, so the date never rolls into the next month before scrollToDate.
            cal[picker_year.value, picker.value] = 28
            viewDateRange.findViewById<CalendarPickerView>(R.id.calendar_view)
                .scrollToDate(cal.time)
            alertDialog.dismiss()
        }

        relative_cancel.setOnClickListener {
            alertDialog.dismiss()
        }
    }

    @SuppressLint("InflateParams")
    private fun showCalendarDialog(source: String) {
        val builder = AlertDialog.Builder(this, android.R.style.Theme_Light)
        val dialogView = layoutInflater.inflate(R.layout.dialog_date_range_filter, null)
        builder.setView(dialogView)
        val alertDialog = builder.create()
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        alertDialog.show()

        setStatusBarDialog(alertDialog)

        dialogView.findViewById<LinearLayout>(R.id.ivBack).setOnClickListener {
            alertDialog.cancel()
        }

        dialogView.findViewById<RelativeLayout>(R.id.changeCalendarMonth).setOnClickListener {
            AppInfo.getMonthYearBottom(this, dialogView)
        }

        //Calendar OnClick Listener
        calendarNewListener(dialogView, alertDialog, source)
    }

    /**
     * Ignores the screen's current choices and returns fixed defaults: DESC, unsorted, unfiltered,
     * empty dates, order "id", empty username and emptied approver lists.
     */
    private fun resetClickListener() {
        btnReset.setOnClickListener {
            toCacheTypeIds.clear()
            toCacheTypeNames.clear()

            val dataIntent = Intent()
            dataIntent.apply {
                putExtra("arg_sorting_status", "DESC")
                putExtra("arg_is_sorting", false)
                putExtra("arg_is_filter", false)
                putExtra("arg_date_start", "")
                putExtra("arg_date_end", "")
                putExtra("arg_order_value", "id")
                putExtra("arg_username", "")

                putStringArrayListExtra("arg_type_cache_ids", toCacheTypeIds)
                putStringArrayListExtra("arg_type_cache_names", toCacheTypeNames)
            }
            setResult(Activity.RESULT_OK, dataIntent)
            finish()

        }
    }

    /**
     * isFiltered is rebuilt from scratch: the employee text sets it first, then a non-empty
     * dateStart or any checked approver forces it true. For example, an empty employee field with
     * a date chosen gives false, then true.
     */
    private fun applyClickListener() {
        btnApply.setOnClickListener {
            val text = etEmployee.text.toString().trim()

            if (text != "") {
                usernameFilter = text
                isFiltered = true
            } else {
                usernameFilter = ""
                isFiltered = false
            }

            if (!dateStart.isNullOrEmpty()) {
                isFiltered = true
            }

            if (toCacheTypeNames.isNotEmpty() || toCacheTypeIds.isNotEmpty()) {
                isFiltered = true
            }

            // Every field is sent even when unchanged, so the caller can replace its whole filter
            // state from this one result.
            val dataIntent = Intent()
            dataIntent.apply {
                putExtra("arg_sorting_status", sortingStatus)
                putExtra("arg_is_sorting", isSorted)
                putExtra("arg_is_filter", isFiltered)
                putExtra("arg_date_start", dateStart)
                putExtra("arg_date_end", dateEnd)
                putExtra("arg_order_value", sendOrderValue)
                putExtra("arg_username", usernameFilter)


                putStringArrayListExtra("arg_type_cache_ids", toCacheTypeIds)
                putStringArrayListExtra("arg_type_cache_names", toCacheTypeNames)
            }
            setResult(Activity.RESULT_OK, dataIntent)

            finish()
        }

    }

    //Function Status Bar
    @Suppress("DEPRECATION")
    private fun setStatusBar() {
        // On API 19-20 the status bar is made translucent; from 19 the layout draws behind it;
        // from 21 the translucent flag is cleared and the bar colour is set transparent instead.
        if (Build.VERSION.SDK_INT in 19..20) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        }

        if (Build.VERSION.SDK_INT >= 19) {
            window.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        }

        if (Build.VERSION.SDK_INT >= 21) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            window.statusBarColor = Color.TRANSPARENT
        }
    }

    @Suppress("DEPRECATION")
    private fun setStatusBarDialog(alertDialog: AlertDialog) {
        if (Build.VERSION.SDK_INT in 19..20) {
            alertDialog.window?.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        }

        if (Build.VERSION.SDK_INT >= 19) {
            alertDialog.window?.decorView?.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        }

        if (Build.VERSION.SDK_INT >= 21) {
            alertDialog.window?.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            alertDialog.window?.statusBarColor = Color.TRANSPARENT

        }

        if (Build.VERSION.SDK_INT in 27..28) {
            alertDialog.window?.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        }

    }

    /**
     * English month names for the month wheel, indexed 0..11 to match Calendar's month numbers.
     */
    companion object {
        //MONTHS FOR SELECT MONTH PICKER YEAR DIALOG
        private val Months = arrayOf(
            "January", "February", "March", "April", "May", "June", "July",
            "August", "September", "October", "November", "December"
        )
    }
}
