/*
 * Runs a filter screen for a business-trip list and returns the chosen filter and sort settings to
 * the activity that launched it, as result extras. onCreate reads the incoming extras and
 * preferences, picks employee-text or approver-checkbox mode, restores earlier choices through
 * showItem, and then attaches click listeners. The date, sort, route and approver choices are held
 * in fields until Apply or Reset packs them into a result Intent and closes the screen. The date
 * range comes from a bottom-sheet range calendar, and a separate month/year dialog can scroll that
 * calendar.
 */
package com.solroren.lm.wmsmobile.ui.businesstrip.list

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowManager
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
import kotlinx.android.synthetic.main.activity_filter_business_trip.*
import kotlinx.android.synthetic.main.dialog_calendar_range.view.*
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.math.floor

class BusinessTripListFilterActivity : AppCompatActivity() {
    private var isFiltered = false
    private var isSorted = false
    /**
     * Approver ids and names currently ticked. They start from the caller's extras, change through
     * checkboxListener, and are sent back unchanged on Apply.
     */
    private var toCacheTypeIds = ArrayList<String>()
    private var toCacheTypeNames = ArrayList<String>()
    /**
     * Full approver lists loaded from preferences; the adapter shows these rows and checks the
     * ones also in toCacheTypeIds.
     */
    private var toAdapterTypeIds = ArrayList<String>()
    private var toAdapterTypeNames = ArrayList<String>()
    private var adapterLeaveType: LeaveTypeAdapter? = null
    /**
     * Either "DESC" (latest first) or "ASC" (oldest first); both options order by created_at.
     */
    private var sortingStatus: String = "DESC"
    /**
     * Range bounds in yyyy-MM-dd form for the caller, while the display fields hold the same dates
     * as dd MMM yyyy for the text field. A null or empty dateStart means no date filter.
     */
    private var dateStart: String? = null
    private var dateEnd: String? = null
    private var displayStartDate: String? = null
    private var displayEndDate: String? = null
    private var sendOrderValue: String = "created_at"
    private var usernameFilter = ""
    private var routeFilter = ""
    private var isApproval = false

    /**
     * Assigned each time showDateBottom runs, which is before its confirm button can call dismiss
     * on it.
     */
    private lateinit var bottomSheetDialog: BottomSheetDialog

    private fun applyClickListener() {
        btnApply.setOnClickListener {
            usernameFilter = etEmployee.text.toString().trim()
            routeFilter = etRoute.text.toString().trim()

            // isFiltered is worked out again from the current fields, so a date range cleared with
            // the red close button no longer counts, even though picking a date earlier set
            // isFiltered to true.
            val isUsernameFilter = usernameFilter != ""
            val isRouteFilter = routeFilter != ""
            val isDateFilter = !dateStart.isNullOrEmpty()
            // The approver filter is active when either list is non-empty. It always stays empty
            // in approval mode, because onCreate only fills it in the other branch.
            val isApproverFilter= !(toCacheTypeNames.isEmpty() && toCacheTypeIds.isEmpty())
            isFiltered = isUsernameFilter || isRouteFilter || isDateFilter || isApproverFilter

            //send to activity
            val intent = Intent()
            intent.putExtra("arg_sorting_status", sortingStatus)
            intent.putExtra("arg_is_sorting", isSorted)
            intent.putExtra("arg_is_filter", isFiltered)
            intent.putExtra("arg_date_start", dateStart)
            intent.putExtra("arg_date_end", dateEnd)
            intent.putExtra("arg_order_value", sendOrderValue)
            intent.putExtra("arg_route", routeFilter)
            intent.putExtra("arg_username", usernameFilter)
            intent.putStringArrayListExtra("arg_type_cache_ids", toCacheTypeIds)
            intent.putStringArrayListExtra("arg_type_cache_names", toCacheTypeNames)
            setResult(Activity.RESULT_OK, intent)
            finish()
        }
    }

    /**
     * The adapter reports id and name ticks through separate callbacks, so the two lists stay
     * parallel only if it calls both for each row. remove drops the first equal entry; add appends
     * even if the entry is already present.
     */
    private val checkboxListener = object : LeaveTypeAdapter.LeaveTypeItemListener {
        override fun onUncheckedBoxName(apprName: String) {
            toCacheTypeNames.remove(apprName)
        }

        override fun onCheckedBoxName(apprName: String) {
            toCacheTypeNames.add(apprName)
        }
        override fun onUncheckedBox(leaveType: String) {
            toCacheTypeIds.remove(leaveType)
        }

        override fun onCheckedBox(leaveType: String) {
            toCacheTypeIds.add(leaveType)
        }

    }

    /**
     * Parses a JSON array into a String list; the type parameter T plays no part in the result
     * type.
     */
    private inline fun <reified T> Gson.fromJson(json: String): ArrayList<String> {
        return this.fromJson(json, object : TypeToken<ArrayList<String>>() {}.type)
    }

    private fun getStringExtra(tag: String) : ArrayList<String> {
        // Falls back to a new empty list so callers always get a non-null mutable list they can
        // add to.
        return if (intent.getStringArrayListExtra(tag) != null) intent.getStringArrayListExtra(tag)!!
        else arrayListOf()
    }

    private fun hideResetDateButton() {
        ivCloseRedWrapper!!.visibility = View.GONE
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
     * Marks "latest" as selected by swapping background and text colours with the "oldest" option,
     * then records descending order. isSorted becomes true so the caller knows a sort was chosen
     * explicitly.
     */
    private fun latestCondition() {
        tvLatest.background = ContextCompat.getDrawable(this, R.color.mainSolroren)
        tvLatest.setTextColor(ContextCompat.getColor(this, R.color.white))
        tvOldest.background = ContextCompat.getDrawable(this, R.color.white)
        tvOldest.setTextColor(ContextCompat.getColor(this, R.color.black))

        sortingStatus = "DESC"
        sendOrderValue = "created_at"
        isSorted = true
    }

    private fun oldestClickListener() {
        tvOldest.setOnClickListener {
            oldestCondition()
        }
    }

    private fun oldestCondition() {
        tvLatest.background = ContextCompat.getDrawable(this, R.color.white)
        tvLatest.setTextColor(ContextCompat.getColor(this, R.color.black))
        tvOldest.background = ContextCompat.getDrawable(this, R.color.mainSolroren)
        tvOldest.setTextColor(ContextCompat.getColor(this, R.color.white))

        sortingStatus = "ASC"
        sendOrderValue = "created_at"
        isSorted = true
    }

    private fun resetClickListener() {
        // Clears the cached selections before building the result so the lists sent are empty.
        // Every other value is a fixed default, so the screen's current fields are ignored.
        btnReset!!.setOnClickListener {
            toCacheTypeIds.clear()
            toCacheTypeNames.clear()
            val intent = Intent()
            intent.putExtra("arg_sorting_status", "DESC")
            intent.putExtra("arg_is_sorting", false)
            intent.putExtra("arg_is_filter", false)
            intent.putExtra("arg_date_start", "")
            intent.putExtra("arg_date_end", "")
            intent.putExtra("arg_order_value", "created_at")
            intent.putExtra("arg_route", "")
            intent.putExtra("arg_username", "")
            intent.putStringArrayListExtra("arg_type_cache_ids", toCacheTypeIds)
            intent.putStringArrayListExtra("arg_type_cache_names", toCacheTypeNames)
            setResult(Activity.RESULT_OK, intent)
            finish()
        }
    }

    private fun resetDateClickListener() {
        ivCloseRedWrapper!!.setOnClickListener {
            // Clearing only the date fields leaves the other filters alone; Apply later sees a
            // null dateStart and drops the date filter.
            dateStart = null
            dateEnd = null
            etStartDate.setText(R.string.tap_to_set)
            ivCloseRedWrapper!!.visibility = View.GONE
        }
    }

    private fun setStatusBar() {
        val sdkVersion = Build.VERSION.SDK_INT

        // On API 19–20 the status bar is made translucent. From API 21 that flag is cleared again
        // and the bar colour is set to 0, fully transparent ARGB, while the layout flags let
        // content draw behind it.
        if (sdkVersion in 19..20) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        }

        if (sdkVersion >= 19) {
            window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
        }
        if (sdkVersion >= Build.VERSION_CODES.LOLLIPOP) { // lollipop
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            window.statusBarColor = 0
        }
    }

    /**
     * Makes the dialog's status bar transparent.
     */
    private fun setStatusBarDialog(dialog: AlertDialog) {
        val sdkVersion = Build.VERSION.SDK_INT
        if (sdkVersion in 19..20) {
            dialog.window?.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        }

        if (sdkVersion >= 19) {
            val decorView = dialog.window?.decorView
            // Calling setSystemUiVisibility() with a value of SYSTEM_UI_FLAG_LAYOUT_STABLE and SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN will cause the layout to be stable.
            decorView?.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
        }
        if (sdkVersion >= Build.VERSION_CODES.LOLLIPOP) { // lollipop
            dialog.window?.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            dialog.window?.statusBarColor = 0
        }

        // API 27–28 add the translucent flag back after it was cleared in the Lollipop branch
        // above.
        if (sdkVersion in 27..28) {
            dialog.window?.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        }
    }

    @SuppressLint("SimpleDateFormat", "SetTextI18n")
    private fun showDateBottom() {
        // A new sheet and calendar are built on each tap, so the picker state comes only from
        // dateStart/dateEnd, not from an earlier sheet.
        val viewBottomSheet = layoutInflater.inflate(R.layout.dialog_calendar_range, null)
        bottomSheetDialog = BottomSheetDialog(viewBottomSheet.context)
        bottomSheetDialog!!.setContentView(viewBottomSheet)
        bottomSheetDialog!!.show()

        //Date Picker
        val LIMIT_YEAR = 15 // years selectable before and after the current year
        // Date.year counts from 1900, so adding 1900 gives the calendar year. With current year Y
        // the range is Jan 1 of Y-15 up to Jan 1 of Y+16, which covers every month through
        // December of Y+15.
        val minYear = Date().year -LIMIT_YEAR+1900
        val maxYear = Date().year+LIMIT_YEAR+ 1900
        val minDate = Calendar.getInstance()
        // Calendar's indexed set is set(year, month, day) with January as month 0.
        minDate[minYear, 0] = 1
        val maxDate = Calendar.getInstance()
        maxDate[maxYear + 1, 0] = 1
        val tf: Typeface = Typeface.createFromAsset(assets, "fonts/OpenSans-Regular.ttf")
        viewBottomSheet.calendar_view.setTypeface(tf)
        viewBottomSheet.calendar_view.setDateTypeface(tf)
        viewBottomSheet.calendar_view.setTitleTypeface(tf)

        //init Date Range Picker
        if (dateStart != null && dateStart != "") {
            val sdf = SimpleDateFormat("yyyy-MM-dd")
            val startDate = sdf.parse(dateStart)
            val endDate = sdf.parse(dateEnd)
            val nextYear = Calendar.getInstance()
            nextYear.time = startDate
            val lastYear = Calendar.getInstance()
            lastYear.time = endDate
            val dates: MutableList<Date> = ArrayList()
            dates.add(nextYear.time)
            dates.add(lastYear.time)
            viewBottomSheet.calendar_view.init(
                minDate.time,
                maxDate.time,
                SimpleDateFormat("MMMM yyyy", Locale(AppInfo.getLanguage(this)))
            )
                .inMode(CalendarPickerView.SelectionMode.RANGE)
                .withSelectedDates(dates)
        } else {
            viewBottomSheet.calendar_view.init(
                minDate.time,
                maxDate.time,
                SimpleDateFormat("MMMM yyyy", Locale(AppInfo.getLanguage(this)))
            )
                .inMode(CalendarPickerView.SelectionMode.RANGE)
                .withSelectedDate(Date())
        }
        viewBottomSheet.findViewById<View>(R.id.picker_choose)
            .setOnClickListener { // confirm the selected range
                // The first and last selected dates become the range bounds. If only one day is
                // picked, both bounds are that day, for example "05 Mar 2024 - 05 Mar 2024" shown
                // and the same yyyy-MM-dd sent twice.
                val dates: List<Date> =
                    viewBottomSheet.calendar_view.getSelectedDates()
                displayStartDate =
                    SimpleDateFormat("dd MMM yyyy").format(dates[0])
                dateStart = SimpleDateFormat("yyyy-MM-dd").format(dates[0])
                displayEndDate =
                    SimpleDateFormat("dd MMM yyyy").format(dates[dates.size - 1])
                dateEnd = SimpleDateFormat("yyyy-MM-dd").format(dates[dates.size - 1])
                etStartDate.setText("$displayStartDate - $displayEndDate")

                isFiltered = true

                showResetDateButton()
                bottomSheetDialog.dismiss()
            }
        viewBottomSheet.findViewById<View>(R.id.picker_date)
            .setOnClickListener {
                // Each calendar row is one month, starting from January of minYear, so the first
                // visible row index gives both month and year. For example, position 30 gives
                // month 30 % 12 = 6 (July) and year minYear + 2.
                val layoutManager = viewBottomSheet.calendar_view.layoutManager as LinearLayoutManager
                val position = layoutManager.findFirstVisibleItemPosition()
                val monthMod12 = position % 12
                val years = floor((position / 12).toDouble()).toInt()
                val currYear = minYear + years
                showMonthYearDialog(minYear, maxYear, viewBottomSheet, monthMod12, currYear)
            }
    }

    @SuppressLint("SetTextI18n")
    private fun showItem() {
        hideResetDateButton()
        // Restores the state the caller passed back from a previous visit. When extras exist they
        // are expected to include arg_sorting_status, because of the non-null assertion.
        // arg_username is read separately in onCreate.
        val bundle = intent.extras
        if (bundle != null) {
            isSorted = bundle.getBoolean("arg_is_sorting")
            sortingStatus = bundle.getString("arg_sorting_status")!!
            dateStart = bundle.getString("arg_date_start")
            dateEnd = bundle.getString("arg_date_end")
            isFiltered = bundle.getBoolean("arg_is_filter")
            routeFilter = bundle.getString("arg_route") ?: ""
            etRoute.setText(routeFilter)
        }
        // Without an explicit sort, neither option is highlighted, even though sortingStatus still
        // defaults to DESC.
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

        if (isFiltered) {
            // The close button is shown only when a stored start date exists to be cleared.
            // showItem hides it first, so the default is hidden.
            if (dateStart != null) {
                displayStartDate = DateUtils.parse(
                    dateStart,
                    "yyyy-MM-dd",
                    "dd MMM yyyy"
                )
                displayEndDate = DateUtils.parse(
                    dateEnd,
                    "yyyy-MM-dd",
                    "dd MMM yyyy"
                )

                etStartDate.setText("$displayStartDate - $displayEndDate")
                showResetDateButton()
            } else {
                hideResetDateButton()
            }
        }
    }

    private fun showMonthYearDialog(
        minYear: Int,
        maxYear: Int,
        viewDateRange: View,
        currMonth: Int,
        currYear: Int
    ) {

        val alertDialog = AlertDialog.Builder(this, R.style.ActionThemeDialog)

        val inflater = this.layoutInflater
        val dialogView = inflater.inflate(R.layout.dialog_month_picker, null)
        val months = dialogView.findViewById<View>(R.id.picker_month) as NumberPicker
        val years = dialogView.findViewById<View>(R.id.picker_year) as NumberPicker
        val relative_cancel = dialogView.findViewById<View>(R.id.relative_cancel) as RelativeLayout
        val relative_choose = dialogView.findViewById<View>(R.id.relative_choose) as RelativeLayout

        val cal = Calendar.getInstance()
        val tf: Typeface = Typeface.createFromAsset(assets, "fonts/OpenSans-Regular.ttf")
        months.setTypeface(tf)
        years.setTypeface(tf)

        // The month picker's indices 0–11 match Calendar month numbers, so months.value can be
        // passed straight to Calendar.set below.
        months.minValue = 0
        months.maxValue = Months.size - 1
        months.wrapSelectorWheel = true
        months.displayedValues = Months
        months.value = currMonth
        months.setFormatter { value -> Months[value] }
        years.minValue = minYear
        years.maxValue = maxYear
        years.value = currYear
        alertDialog.setView(dialogView)
        val dialog = alertDialog.create()
        dialog.show()
        relative_choose.setOnClickListener {
            val cal2: Calendar = Calendar.getInstance()
            // Day 28 exists in every month, so setting it never rolls the date over into the next
            // month before the calendar scrolls there.
            cal2[years.value, months.value] = 28
            viewDateRange.findViewById<CalendarPickerView>(R.id.calendar_view)
                .scrollToDate(cal2.time)
            dialog.dismiss()
        }
        relative_cancel.setOnClickListener { dialog.dismiss() }
    }

    private fun showResetDateButton() {
        ivCloseRedWrapper!!.visibility = View.VISIBLE
    }

    /**
     * Wraps the base context with the app's chosen language, so resources and the locale used for
     * month titles follow the app setting rather than the device.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(AppInfo.getBaseContextLanguage(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The status-bar flags are applied before setContentView, so the layout is inflated with
        // the fullscreen layout settings already on the window.
        setStatusBar()
        setContentView(R.layout.activity_filter_business_trip)

        toAdapterTypeIds.clear()
        toCacheTypeNames.clear()

        // isApproval selects the mode. In approval mode the label reads "employee" and a free-text
        // username field replaces the approver checkbox list. Otherwise the approver list is built
        // from preferences.
        isApproval = intent.getBooleanExtra("isApproval", false)
        if (isApproval) {
            tvEmployee.text = getString(R.string.employee)
            rvType.visibility = View.GONE
            etEmployee.visibility = View.VISIBLE
            usernameFilter= intent.getStringExtra("arg_username") ?: ""
            etEmployee.setText(usernameFilter)

        } else {
            tvEmployee.text = getString(R.string.approver)
            rvType.visibility = View.VISIBLE
            etEmployee.visibility = View.GONE
            // Approver ids and names are stored in preferences as JSON string arrays. A missing or
            // empty value leaves the matching adapter list empty rather than failing.
            val approverIdsString = PrefsHelperB.getApproverIds()
            var approverIds: ArrayList<String>
            if (!approverIdsString.isNullOrEmpty()) {
                val gson = Gson()
                approverIds = gson.fromJson(
                    approverIdsString, object : TypeToken<ArrayList<String>>() {}.type
                )
                toAdapterTypeIds = approverIds
            }
            val approverNamesString = PrefsHelperB.getApproverNames()
            var approverNames: ArrayList<String>
            if (!approverNamesString.isNullOrEmpty()) {
                val gson = Gson()
                approverNames = gson.fromJson(
                    approverNamesString, object : TypeToken<ArrayList<String>>() {}.type
                )
                toAdapterTypeNames = approverNames
            }
            // Earlier selections come back from the caller so the adapter can pre-tick those rows.
            toCacheTypeIds = getStringExtra("arg_type_cache_ids")
            toCacheTypeNames = getStringExtra("arg_type_cache_names")


            rvType.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
            adapterLeaveType =
                LeaveTypeAdapter(toAdapterTypeNames, toAdapterTypeIds, checkboxListener, toCacheTypeIds)
            rvType.adapter = adapterLeaveType
            adapterLeaveType?.notifyDataSetChanged()

        }
        // showItem runs after the mode setup and before the listeners are attached, so restoring
        // the sort highlight does not go through the click handlers.
        showItem()
        ivCloseWhite.setOnClickListener { finish() }

        latestClickListener()
        oldestClickListener()
        itemDateClickListener()
        resetDateClickListener()
        resetClickListener()
        applyClickListener()
    }

    companion object {
        /**
         * Month names shown by the month picker, indexed 0–11 in Calendar month order. They are
         * fixed in English whatever language the app uses.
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
