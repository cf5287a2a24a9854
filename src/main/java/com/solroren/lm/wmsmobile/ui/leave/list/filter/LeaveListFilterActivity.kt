/*
 * Lets the user pick a sort order, a date range, leave types and either approvers or an employee
 * name for a leave list, then returns the choices to the calling screen through setResult and
 * finishes. onCreate restores the previous choices from the incoming Intent extras and builds two
 * LeaveTypeAdapter lists, whose checkbox callbacks add and remove entries in the cache lists. The
 * date range is chosen in a bottom-sheet range calendar, with a month-and-year dialog for jumping
 * within it. All choices live in mutable fields shared by the click listeners. Apply packs those
 * fields into result extras, while Reset returns fixed defaults.
 */
package com.solroren.lm.wmsmobile.ui.leave.list.filter

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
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
import kotlinx.android.synthetic.main.activity_filter_leave.*
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * The presenter is created lazily on first access, and onDestroy is the only place that reaches
 * it.
 */
class LeaveListFilterActivity : AppCompatActivity(), LeaveListFilterPresenter.FilterView {
    private lateinit var bottomSheetDialog: BottomSheetDialog
    /**
     * True only once latestCondition or oldestCondition has run, or when a sorted state is
     * restored from the extras.
     */
    private var isSorted: Boolean = false
    /**
     * Holds either "DESC" (latest first) or "ASC" (oldest first).
     */
    private var sortingStatus: String = "DESC"
    /**
     * Stays "id" until a sort tab is chosen, which switches it to "leave_start_time".
     */
    private var sendOrderValue: String = "id"
    /**
     * The date bounds are kept as yyyy-MM-dd strings for the result, and the display pair below
     * holds the same days as dd MMM yyyy for the text field.
     */
    private var dateStart: String? = null
    private var dateEnd: String? = null
    private var displayStartDate: String? = null
    private var displayEndDate: String? = null
    private var isFiltered: Boolean = false
    private var usernameFilter: String = ""

    private val presenter: LeaveListFilterPresenter by lazy{
        LeaveListFilterPresenter(this)
    }

    private val itemDateClickListener: (View) -> Unit = {
        showDateBottom()
    }

    /**
     * Clears both bounds and restores the placeholder text, so Apply then sees an empty dateStart
     * and leaves the date out of its filtered check.
     */
    private val resetDateClickListener: (View) -> Unit = {
        dateStart = null
        dateEnd = null
        etStartDate.setText(R.string.tap_to_set)
        ivCloseRedWrapper.visibility = View.GONE
    }

    private val latestClickListener: (View) -> Unit = {
        latestCondition()
    }

    private val oldestClickListener: (View) -> Unit = {
        oldestCondition()
    }

    /**
     * Collects the current choices into a result Intent. The sort extras travel separately from
     * arg_is_filter, so choosing a sort alone does not mark the list as filtered.
     */
    private val applyClickListener: (View) -> Unit = {

        usernameFilter = if (etEmployee.text.toString().trim() !=""){
            isFiltered = true
            etEmployee.text.toString().trim()
        }else{
            ""
        }
        isFiltered = usernameFilter != "" || !dateStart.isNullOrEmpty()
        if (toCacheTypeNames.isNotEmpty() || toCacheApprNames.isNotEmpty() || toCacheApprIds.isNotEmpty()){
            isFiltered = true
        }

        val intent = Intent()
        intent.putExtra("arg_sorting_status", sortingStatus)
        intent.putExtra("arg_is_sorting", isSorted)
        intent.putExtra("arg_is_filter", isFiltered)
        intent.putExtra("arg_date_start", dateStart)
        intent.putExtra("arg_date_end", dateEnd)
        intent.putExtra("arg_order_value", sendOrderValue)
        intent.putExtra("arg_type_cache_names", toCacheTypeNames)
        intent.putExtra("arg_username", usernameFilter)
        intent.putExtra("arg_text_search_1", etTypeFilter.text.toString().trim())
        intent.putExtra("arg_text_search_2", etApproverFilter.text.toString().trim())
        intent.putStringArrayListExtra("arg_appr_cache_ids", toCacheApprIds)
        intent.putStringArrayListExtra("arg_appr_cache_names", toCacheApprNames)


        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    /**
     * Clears the checked lists and returns fixed defaults: DESC, unsorted, order by "id", and
     * empty strings for dates, searches and username. It still reports RESULT_OK, so the caller
     * receives these defaults as a normal result.
     */
    private val resetClickListener: (View) -> Unit = {
        toCacheApprIds.clear()
        toCacheApprNames.clear()
        toCacheTypeNames.clear()

        val intent = Intent()
        intent.putExtra("arg_sorting_status", "DESC")
        intent.putExtra("arg_is_sorting",false)
        intent.putExtra("arg_is_filter", false)
        intent.putExtra("arg_date_start", "")
        intent.putExtra("arg_date_end", "")
        intent.putExtra("arg_order_value", "id")
        intent.putExtra("arg_text_search_1", "")
        intent.putExtra("arg_text_search_2", "")
        intent.putStringArrayListExtra("arg_type_cache_names", toCacheTypeNames)
        intent.putExtra("arg_username", "")
        intent.putStringArrayListExtra("arg_appr_cache_ids", toCacheApprIds)
        intent.putStringArrayListExtra("arg_appr_cache_names", toCacheApprNames)

        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    @SuppressLint("SimpleDateFormat", "SetTextI18n")
    private fun showDateBottom() {
        // Each call inflates a fresh view and a new dialog. The dialog is kept in a field so the
        // choose handler below can dismiss it.
        val dialogView = layoutInflater.inflate(R.layout.dialog_calendar_range, null)
        bottomSheetDialog = BottomSheetDialog(dialogView.context)
        bottomSheetDialog.setContentView(dialogView)
        bottomSheetDialog.show()

        // Date.year counts years since 1900, so adding 1900 gives the calendar year. The picker
        // spans from 15 years before the current year to 15 years after it.
        val startYear = Date().year - 15 + 1900
        val endYear = Date().year + 1900 + 15
        val nextYear = endYear + 1

        val minDate = Calendar.getInstance()
        // Calendar months are zero-based, so 0 is January. The time of day stays at the current
        // time.
        minDate.set(startYear,0,1)

        val maxDate = Calendar.getInstance()
        // The upper bound is January 1 of the year after endYear, so every month of endYear falls
        // before it.
        maxDate.set(nextYear,0,1)

        val fontCalendar = Typeface.createFromAsset(assets, "fonts/OpenSans-Regular.ttf")

        dialogView.findViewById<CalendarPickerView>(R.id.calendar_view).typeface = fontCalendar
        dialogView.findViewById<CalendarPickerView>(R.id.calendar_view).dateTypeface = fontCalendar
        dialogView.findViewById<CalendarPickerView>(R.id.calendar_view).titleTypeface = fontCalendar

        // A restored range is preselected only when a start date exists. Otherwise today is
        // preselected.
        if (dateStart != null && dateStart != "") {
            val dateArray: MutableList<Date> = mutableListOf()

            // Both stored bounds are parsed with the same yyyy-MM-dd pattern they were written
            // with in the choose handler.
            dateArray.add(SimpleDateFormat("yyyy-MM-dd").parse(dateStart))
            dateArray.add(SimpleDateFormat("yyyy-MM-dd").parse(dateEnd))

            dialogView.findViewById<CalendarPickerView>(R.id.calendar_view)
                    .init(minDate.time, maxDate.time, SimpleDateFormat("MMMM yyyy",
                            Locale(AppInfo.getLanguage(this))))
                    .inMode(CalendarPickerView.SelectionMode.RANGE)
                    .withSelectedDates(dateArray)
        } else {
            dialogView.findViewById<CalendarPickerView>(R.id.calendar_view)
                    .init(minDate.time, maxDate.time, SimpleDateFormat("MMMM yyyy",
                            Locale(AppInfo.getLanguage(this))))
                    .inMode(CalendarPickerView.SelectionMode.RANGE)
                    .withSelectedDate(Date())
        }

        // Only this button copies the selection into the fields. Closing the sheet any other way
        // keeps the previous range.
        dialogView.findViewById<Button>(R.id.picker_choose).setOnClickListener {
            // The first and last selected dates become the range bounds. With one selected day the
            // list has size 1, so both indices point to the same date and start equals end.
            val date = dialogView.findViewById<CalendarPickerView>(R.id.calendar_view).selectedDates

            displayStartDate = SimpleDateFormat("dd MMM yyyy").format(date[0])
            dateStart = SimpleDateFormat("yyyy-MM-dd").format(date[0])
            displayEndDate = SimpleDateFormat("dd MMM yyyy").format(date[date.size - 1])
            dateEnd = SimpleDateFormat("yyyy-MM-dd").format(date[date.size - 1])

            // The text field shows the display pair joined by " - ", while the yyyy-MM-dd pair is
            // what gets returned.
            etStartDate.setText("$displayStartDate - $displayEndDate")
            isFiltered = true
            showResetDateButton()
            bottomSheetDialog.dismiss()
        }

        // Reads the first visible month row and turns it into a month and year to preset the
        // month-and-year dialog.
        dialogView.findViewById<LinearLayout>(R.id.picker_date).setOnClickListener {
            val layoutManager = dialogView.findViewById<CalendarPickerView>(R.id.calendar_view).layoutManager
            val position = (layoutManager as LinearLayoutManager).findFirstVisibleItemPosition()
            // Each row is one month, counted from the first month of the range. For example,
            // position 30 gives month index 6, July, and year offset 30 / 12 = 2.
            val monthPosition = Math.floor((position % 12).toDouble()).toInt()
            val yearPosition = Math.floor((position / 12).toDouble()).toInt()

            // the picker's first month is January of startYear
            val currentYear = startYear + yearPosition
            showMonthYearDialog(startYear, endYear, dialogView, monthPosition, currentYear)
        }
    }

    /**
     * Lets the content draw behind a transparent status bar. API 19–20 uses the translucent flag,
     * and API 21 and later clear that flag and set the bar colour to transparent instead.
     */
    private fun setStatusBar() {
        if (Build.VERSION.SDK_INT in 19..20) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            window.statusBarColor = Color.TRANSPARENT
        }
    }

    /**
     * Restores the sort highlight and date text from the extras passed in by the caller. It must
     * run after setContentView, because it touches the views.
     */
    @SuppressLint("SetTextI18n")
    private fun showItem() {
        hideResetDateButton()
        val extras = intent.extras
        if (extras != null) {
            isSorted = extras.getBoolean("arg_is_sorting")
            // A missing status falls back to "DESC", which matches the field's default.
            sortingStatus = extras.getString("arg_sorting_status") ?: "DESC"
            dateStart = extras.getString("arg_date_start")
            dateEnd = extras.getString("arg_date_end")
            isFiltered = extras.getBoolean("arg_is_filter")
        }

        // Any status other than "ASC" selects the latest tab. When no sort was chosen, both tabs
        // stay unhighlighted and sendOrderValue remains "id".
        if (isSorted){
            if (sortingStatus == "ASC"){
                oldestCondition()
            }else{
                latestCondition()
            }
        }else{
            //"DESC"
            tvLatest.background = ContextCompat.getDrawable(this, R.color.white)
            tvLatest.setTextColor(ContextCompat.getColor(this, R.color.black))

            //"ASC"
            tvOldest.background = ContextCompat.getDrawable(this, R.color.white)
            tvOldest.setTextColor(ContextCompat.getColor(this, R.color.black))
        }

        if (isFiltered){
            // The date text is restored only when the list was filtered and a start date is
            // present. DateUtils converts each bound from yyyy-MM-dd to dd MMM yyyy.
            if (!dateStart.isNullOrEmpty()) {
                displayStartDate = DateUtils.parse(dateStart, "yyyy-MM-dd", "dd MMM yyyy")
                displayEndDate = DateUtils.parse(dateEnd, "yyyy-MM-dd", "dd MMM yyyy")
                etStartDate.setText("$displayStartDate - $displayEndDate")
                showResetDateButton()
            }else{
                hideResetDateButton()
            }
        }
    }

    /**
     * The red clear button is visible only while a date range is set.
     */
    private fun hideResetDateButton() {
        ivCloseRedWrapper.visibility = View.GONE
    }

    private fun showResetDateButton() {
        ivCloseRedWrapper.visibility = View.VISIBLE
    }

    /**
     * Opens a month and year picker seeded with the current view's position. Confirming scrolls
     * the range calendar passed in as viewDateRange.
     */
    private fun showMonthYearDialog(startYear: Int, endYear: Int, viewDateRange: View, currMonth: Int, currYear: Int) {
        val builder = AlertDialog.Builder(this, R.style.ActionThemeDialog)
        val inflater = this@LeaveListFilterActivity.layoutInflater
        val dialogView = inflater.inflate(R.layout.dialog_month_picker, null)
        val myView = dialogView.findViewById<View>(R.id.picker_month) as NumberPicker
        val myYear = dialogView.findViewById<View>(R.id.picker_year) as NumberPicker
        val relCancel = dialogView.findViewById<View>(R.id.relative_cancel) as RelativeLayout
        val relShoose = dialogView.findViewById<View>(R.id.relative_choose) as RelativeLayout
        val fontCalendar = Typeface.createFromAsset(assets, "fonts/OpenSans-Regular.ttf")
        myView.typeface = fontCalendar
        myYear.typeface = fontCalendar
        builder.setView(dialogView)
        myView.minValue = 0
        // Month values run from 0 to 11 and match both the Months array and Calendar's zero-based
        // months.
        myView.maxValue = Months.size - 1
        myView.wrapSelectorWheel = true
        myView.displayedValues = Months
        myView.value = currMonth

        // The formatter maps each index to the English month name from Months, whatever language
        // the app uses.
        myView.formatter = NumberPicker.Formatter { value -> Months[value] }
        // The year picker range matches the range calendar's years, so any confirmed year can be
        // scrolled to.
        myYear.minValue = startYear
        myYear.maxValue = endYear
        myYear.value = currYear

        val dialog = builder.create()
        dialog.show()
        relShoose.setOnClickListener {
            val calendar = Calendar.getInstance()
            // Day 28 exists in every month, so setting it never rolls the date into the following
            // month.
            calendar.set(myYear.getValue(), myView.getValue(), 28)
            viewDateRange.findViewById<CalendarPickerView>(R.id.calendar_view).scrollToDate(calendar.time)
            dialog.dismiss()
        }
        relCancel.setOnClickListener { dialog.dismiss() }
    }

    @SuppressLint("SimpleDateFormat")
    private fun calendarNewListener(view: View, dialog: AlertDialog, tag: String) {
        view.findViewById<CalendarView>(R.id.calendarNew)
                .setOnDateChangeListener { _, currentYear, currentMonth, currentDate ->
                    val calendar = Calendar.getInstance()
                    calendar.set(Calendar.YEAR, currentYear)
                    calendar.set(Calendar.MONTH, currentMonth)
                    calendar.set(Calendar.DAY_OF_MONTH, currentDate)
                    val milliTime = calendar.timeInMillis
                    view.findViewById<CalendarView>(R.id.calendarNew)
                            .setDate(milliTime, false, true)
                }

        view.findViewById<RelativeLayout>(R.id.rlSetDate).setOnClickListener {
            try {
                val date = Date(view.findViewById<CalendarView>(R.id.calendarNew).date)
                val displayDate = SimpleDateFormat("dd MMM yyyy").format(date)
                val dateValue = SimpleDateFormat("yyyy-MM-dd").format(date)
                if (tag == "start") {
                    dateStart = dateValue
                    displayStartDate = displayDate
                    etStartDate.setText(displayStartDate)
                    if (displayEndDate == null) {
                        dateEnd = dateStart
                    }
                    isFiltered = true
                    showResetDateButton()
                } else {
                    dateEnd = dateValue
                    displayEndDate = displayDate
                    if (displayStartDate == null) {
                        etStartDate.setText(displayEndDate)
                        dateStart = dateEnd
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

    @SuppressLint("InflateParams")
    private fun showCalendarDialog(tag: String) {
        val builder = AlertDialog.Builder(this, android.R.style.Theme_Light)
        val viewRange = layoutInflater.inflate(R.layout.dialog_date_range_filter, null)
        builder.setView(viewRange)
        val dialog = builder.create()
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
                .apply { dialog.show() }
                .also { setStatusBarDialog(dialog) }

        viewRange.findViewById<LinearLayout>(R.id.ivBack).setOnClickListener {
            dialog.cancel()
        }
        viewRange.findViewById<RelativeLayout>(R.id.changeCalendarMonth).setOnClickListener {
            AppInfo.getMonthYearBottom(this, viewRange)
        }

        calendarNewListener(viewRange, dialog, tag)
    }

    /**
     * Highlights the latest tab and resets the oldest tab, then switches the sort to descending by
     * leave_start_time.
     */
    private fun latestCondition() {
        //"DESC"
        tvLatest.background = ContextCompat.getDrawable(this, R.color.mainSolroren)
        tvLatest.setTextColor(ContextCompat.getColor(this, R.color.white))

        //"ASC"
        tvOldest.background = ContextCompat.getDrawable(this,R.color.white)
        tvOldest.setTextColor(ContextCompat.getColor(this,R.color.black))

        sortingStatus = "DESC"
        sendOrderValue = "leave_start_time"
        isSorted = true
    }

    /**
     * Mirror of latestCondition: highlights the oldest tab and switches the sort to ascending by
     * leave_start_time.
     */
    private fun oldestCondition() {
        //"DESC"
        tvLatest.background = ContextCompat.getDrawable(this,R.color.white)
        tvLatest.setTextColor(ContextCompat.getColor(this,R.color.black))

        //"ASC"
        tvOldest.background = ContextCompat.getDrawable(this, R.color.mainSolroren)
        tvOldest.setTextColor(ContextCompat.getColor(this, R.color.white))

        sortingStatus = "ASC"
        sendOrderValue = "leave_start_time"
        isSorted = true
    }

    /**
     * Applies the same status-bar handling as setStatusBar to a dialog window. On API 27–28 it
     * also adds the translucent flag again at the end.
     */
    private fun setStatusBarDialog(dialog: AlertDialog) {
        if (Build.VERSION.SDK_INT in 19..20) {
            dialog.window?.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            dialog.window?.decorView?.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            dialog.window?.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            dialog.window?.statusBarColor = Color.TRANSPARENT
        }
        if (Build.VERSION.SDK_INT in 27..28) {
            dialog.window?.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        }
    }

    //adapter lists hold all entries, cache lists hold the checked ones


    private var toAdapterTypeNames = arrayListOf<String>()
    /**
     * Full ids for the leave-type list, matched by index with toAdapterTypeNames when both are
     * passed to the adapter.
     */
    private var toAdapterTypeIds = arrayListOf<String>()
    /**
     * Receives whatever values the adapter reports through onCheckedBox on the type list. The same
     * list object is given to the adapter as its checked set.
     */
    private var toCacheTypeNames = arrayListOf<String>()
    private var adapterLeaveType : LeaveTypeAdapter? = null

    private var toAdapterApprNames = arrayListOf<String>()
    private var toAdapterApprIds = arrayListOf<String>()
    //checked approvers, kept by name and by id
    private var toCacheApprNames = arrayListOf<String>()
    private var toCacheApprIds = arrayListOf<String>()

    private var adapterLeaveAppr : LeaveTypeAdapter? = null
    /**
     * Read from the "isApproval" extra. It decides whether the lower section shows an employee
     * name field or the approver checklist.
     */
    private var isApproval : Boolean = false

    /**
     * Sets up the lower filter section, so it must run after setContentView. In approval mode only
     * the employee name is restored. Otherwise the approver checklist is built from stored
     * preferences plus the checked entries passed in.
     */
    private fun showApprovers(){

        toAdapterApprIds.clear()
        toCacheApprNames.clear()
        isApproval = intent.getBooleanExtra("isApproval",false)
        // In approval mode the approver lists stay empty. toCacheApprNames was just cleared, so
        // Apply relies only on the name and the date for its check.
        if (isApproval){
            tvEmployee.text = getString(R.string.employee)
            rvApprover.visibility = View.GONE
            etEmployee.visibility = View.VISIBLE
            usernameFilter = intent.getStringExtra("arg_username") ?: ""
            etEmployee.setText(usernameFilter)
            rvType.visibility = View.VISIBLE
            etApproverFilter.visibility = View.GONE
        }else{
            tvEmployee.text = getString(R.string.approver)
            rvType.visibility = View.VISIBLE
            etEmployee.visibility = View.GONE
            etApproverFilter.visibility = View.VISIBLE
            // The approver ids and names are stored as JSON string arrays. Each one is parsed only
            // when it is non-null and non-empty, and otherwise the list stays empty.
            val approvalIds = PrefsHelperB.approverIds

            if (approvalIds != null && approvalIds != "") {
                //parse the stored JSON into a list
                val gson = Gson()
                val listType = object : TypeToken<ArrayList<String?>?>() {}.type
                // fromJson puts a new list object in the field. The adapter must therefore be
                // built after this assignment so that it receives the parsed list.
                toAdapterApprIds = gson.fromJson(approvalIds, listType)
            }

            val approvalNames = PrefsHelperB.approverNames

            if (approvalNames != null && approvalNames != "") {
                //parse the stored JSON into a list
                val gson = Gson()
                val listType = object : TypeToken<ArrayList<String?>?>() {}.type
                toAdapterApprNames = gson.fromJson(approvalNames, listType)
            }

            // These lists replace the field objects before the adapter is built.
            // checkboxApprListener reads the fields when it runs, so its changes land in the same
            // lists the adapter was given.
            toCacheApprIds = getStringExtra("arg_appr_cache_ids")
            toCacheApprNames = getStringExtra("arg_appr_cache_names")

            rvApprover.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
            adapterLeaveAppr = LeaveTypeAdapter(toAdapterApprNames, toAdapterApprIds, checkboxApprListener,toCacheApprIds)
            rvApprover.adapter = adapterLeaveAppr
            adapterLeaveAppr?.notifyDataSetChanged()

            // Copies of the full lists taken once here. Every keystroke filters from these copies,
            // whatever the adapter's own lists hold at the time.
            val toAdapterNamesAppr = toAdapterApprNames.toMutableList()
            val toAdapterIdsAppr = toAdapterApprIds.toMutableList()
            etApproverFilter.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(p0: Editable?) {}
                override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
                override fun onTextChanged(s: CharSequence?, p1: Int, p2: Int, p3: Int) {
                    adapterLeaveAppr?.getFilter(s.toString() ,toAdapterNamesAppr,toAdapterIdsAppr)
                }
            })

            val searchText = intent.getStringExtra("arg_text_search_2")
            if (searchText != null) {
                // The TextWatcher is already attached, so setting the restored text applies the
                // filter to the list straight away.
                etApproverFilter.setText(searchText)
            }
        }
    }

    /**
     * Returns the string-list extra for the tag, or a new empty list when it is absent, so callers
     * never get null.
     */
    private fun getStringExtra(tag:String): ArrayList<String> {
        return if (intent.getStringArrayListExtra(tag)!=null){
            intent.getStringArrayListExtra(tag) ?: arrayListOf()
        }else{
            arrayListOf()
        }
    }

    /**
     * Approver names and ids arrive through separate callbacks and are kept in two lists. add
     * allows duplicates, and remove drops only the first matching entry.
     */
    private val checkboxApprListener = object : LeaveTypeAdapter.LeaveTypeItemListener {
        override fun onCheckedBoxName(apprName: String) {
            toCacheApprNames.add(apprName)
        }

        override fun onUncheckedBoxName(apprName: String) {
            toCacheApprNames.remove(apprName)
        }

        override fun onCheckedBox(leaveType: String) {
            toCacheApprIds.add(leaveType)
        }

        override fun onUncheckedBox(leaveType: String) {
            toCacheApprIds.remove(leaveType)
        }
    }

    /**
     * The type list records only the values reported through onCheckedBox and onUncheckedBox. The
     * name callbacks are ignored.
     */
    private val checkboxListener = object : LeaveTypeAdapter.LeaveTypeItemListener {
        override fun onCheckedBoxName(apprName: String) {}
        override fun onUncheckedBoxName(apprName: String) {}
        override fun onCheckedBox(leaveType: String) {
            toCacheTypeNames.add(leaveType)
        }
        override fun onUncheckedBox(leaveType: String) {
            toCacheTypeNames.remove(leaveType)
        }
    }

    /**
     * Wraps the base context with the language chosen by AppInfo, so strings, and the Locale used
     * by the calendar title, resolve in that language.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(AppInfo.getBaseContextLanguage(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The status-bar flags are set before the layout is inflated.
        setStatusBar()
        setContentView(R.layout.activity_filter_leave)

        toCacheTypeNames.clear()

        toAdapterTypeNames = getStringExtra("arg_type_names")
        toAdapterTypeIds = getStringExtra("arg_type_ids")
        // The checked types passed in replace the cache list. This must come before the adapter is
        // built, so that the adapter and checkboxListener share this same list object.
        toCacheTypeNames = getStringExtra("arg_type_cache_names")

        rvType.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        adapterLeaveType = LeaveTypeAdapter(toAdapterTypeNames, toAdapterTypeIds, checkboxListener, toCacheTypeNames)
        rvType.adapter = adapterLeaveType
        adapterLeaveType?.notifyDataSetChanged()

        // Fixed copies of all leave types, used as the source for each type search.
        val toAdapterNames = toAdapterTypeNames.toMutableList()
        val toAdapterIds = toAdapterTypeIds.toMutableList()
        etTypeFilter.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(p0: Editable?) {}
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
            override fun onTextChanged(s: CharSequence?, p1: Int, p2: Int, p3: Int) {
                adapterLeaveType?.getFilter(s.toString() ,toAdapterNames,toAdapterIds)
            }
        })

        val searchText = intent.getStringExtra("arg_text_search_1")
        if (searchText != null) {
            // Setting the text after the watcher is attached applies the restored type search at
            // once.
            etTypeFilter.setText(searchText)
        }
        // showApprovers and showItem both need the inflated views and the restored type list, so
        // they run here before any click listener is attached.
        showApprovers()
        showItem()

        // The close icon finishes without setting a result, so the caller gets no filter data
        // back.
        ivCloseWhite.setOnClickListener {
            finish()
        }

        ivCloseRedWrapper.setOnClickListener(resetDateClickListener)
        tvLatest.setOnClickListener(latestClickListener)
        tvOldest.setOnClickListener(oldestClickListener)
        etStartDate.setOnClickListener(itemDateClickListener)
        btnReset.setOnClickListener(resetClickListener)
        btnApply.setOnClickListener(applyClickListener)
    }

    override fun dismissButtonDialog() {

    }

    companion object {
        /**
         * English month names, indexed 0–11 to match Calendar's zero-based months.
         */
        private val Months = arrayOf("January", "February", "March", "April", "May", "June",
                "July", "August", "September", "October", "November", "December")
    }

    override fun onDestroy() {
        // The presenter is released before the activity's own teardown.
        presenter.onDestroy()
        super.onDestroy()
    }

}
