/*
 * Lets the user pick how a claim list is sorted and filtered, then hands the choices back to the
 * calling screen as an activity result. On start it reads the current choices from the launch
 * intent into fields, and styles the buttons and date text to match. Click handlers, the range
 * calendar bottom sheet and the month/year picker then change those fields. Apply copies the
 * fields into a result intent, while Reset returns fixed defaults; both then close the screen. In
 * approval mode a free-text employee field replaces the approver checklist, whose names and ids
 * come from JSON arrays saved in preferences.
 */
package com.solroren.lm.wmsmobile.ui.claim.list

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
import kotlinx.android.synthetic.main.activity_filter_claim.*
import kotlinx.android.synthetic.main.dialog_calendar_range.view.*
import kotlinx.android.synthetic.main.dialog_date_range_filter.view.*
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.math.floor

class ClaimListFilterActivity : AppCompatActivity() {

    /**
     * True once a sort button is chosen or restored; while false neither Latest nor Oldest is
     * highlighted.
     */
    private var isSorted = false
    /**
     * Either "DESC" (Latest) or "ASC" (Oldest); showItem treats any value other than "ASC" as
     * Latest.
     */
    private var sortingStatus = "DESC"
    /**
     * Sent back as the order column: it stays "id" until a sort button is applied, then becomes
     * "claim_date".
     */
    private var sendOrderValue = "id"

    private lateinit var bottomSheetDialog: BottomSheetDialog
    /**
     * dateStart and dateEnd hold yyyy-MM-dd strings for the result; null or empty means no date
     * filter.
     */
    private var dateStart: String? = null
    private var dateEnd: String? = null
    /**
     * Display versions of the range in dd MMM yyyy, used only for the date field text and by the
     * single-date dialog logic.
     */
    private var displayStartDate: String? = null
    private var displayEndDate: String? = null
    /**
     * Every approver's names and ids, loaded from preferences, feed the checklist adapter.
     */
    private var toAdapterTypeNames: ArrayList<String> = ArrayList()
    private var toAdapterTypeIds: ArrayList<String> = ArrayList()
    /**
     * Approvers checked so far: seeded from the launch extras, kept up to date by checkboxListener
     * and returned on apply.
     */
    private var toCacheTypeNames: ArrayList<String> = ArrayList()
    private var toCacheTypeIds: ArrayList<String> = ArrayList()
    private var adapterLeaveType: LeaveTypeAdapter? = null
    /**
     * Chosen by the "isApproval" extra; it decides between the employee text field and the
     * approver checklist.
     */
    private var isApproval = false

    /**
     * Recomputed from scratch on apply, so values set by the date pickers only matter until then.
     */
    private var isFiltered = false

    /**
     * An empty string means no filter. verifiedFilter holds "Y" or "N", and receiptFilter holds
     * "PROVIDED" or "NOT_PROVIDED".
     */
    private var usernameFilter = ""
    private var verifiedFilter = ""
    private var receiptFilter = ""

    /**
     * Wraps the base context with the language from AppInfo, so strings and formats resolve in
     * that language.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(AppInfo.getBaseContextLanguage(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Window flags are set before the layout is inflated so the content is laid out under the
        // status bar from the first pass.
        setStatusBar()

        setContentView(R.layout.activity_filter_claim)

        // In approval mode the cache lists are never refilled, so apply and reset return empty
        // approver lists.
        toAdapterTypeIds.clear()
        toCacheTypeNames.clear()

        //get approver arguments
        isApproval = intent.getBooleanExtra("isApproval", false)

        // Approval mode hides the checklist and pre-fills the employee field with the username
        // filter passed in.
        if (isApproval) {
            tvEmployee.text = getString(R.string.employee)
            rvType.visibility = View.GONE
            etEmployee.visibility = View.VISIBLE
            usernameFilter = intent?.getStringExtra(ARG_USERNAME) ?: ""
            etEmployee.setText(usernameFilter)
        } else {
            tvEmployee.text = getString(R.string.approver)
            rvType.visibility = View.VISIBLE
            etEmployee.visibility = View.GONE
            val gson = Gson()
            // Null or empty JSON leaves the lists empty, which gives an empty checklist.
            val json = PrefsHelperB.getApproverIds()
            if (json != null && json != "") {
                toAdapterTypeIds = gson.fromJson<ArrayList<String>>(json)
            }
            val json2 = PrefsHelperB.getApproverNames()
            if (json2 != null && json2 != "") {
                toAdapterTypeNames = gson.fromJson<ArrayList<String>>(json2)
            }

            // Missing extras become empty lists, so the listener's add and remove always have a
            // list to work on.
            toCacheTypeIds = getStringExtra("arg_type_cache_ids")
            toCacheTypeNames = getStringExtra("arg_type_cache_names")

            rvType.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
            // The adapter gets toCacheTypeIds too, the ids checked before this screen opened.
            adapterLeaveType =
                    LeaveTypeAdapter(toAdapterTypeNames, toAdapterTypeIds, checkboxListener, toCacheTypeIds)
            rvType.adapter = adapterLeaveType
            adapterLeaveType?.notifyDataSetChanged()
        }

        // Runs after setContentView because it styles views and reads the restored extras into the
        // fields.
        showItem()

        ivCloseWhite.setOnClickListener {
            finish()
        }

        latestClickListener()
        oldestClickListener()
        itemDateClickListener()
        resetDateClickListener()

        verifiedYesClickListener()
        verifiedNoClickListener()
        receiptProvidedClickListener()
        receiptNotProvidedClickListener()

        resetClickListener()
        applyClickListener()
    }

    @SuppressLint("SetTextI18n")
    private fun showItem() {
        hideResetDateButton()

        val extras = intent.extras
        if (extras != null) {
            isSorted = extras.getBoolean(ARG_IS_SORTING)
            sortingStatus = extras.getString(ARG_SORTING_STATUS)!!
            dateStart = extras.getString(ARG_DATE_START)
            dateEnd = extras.getString(ARG_DATE_END)
            isFiltered = extras.getBoolean(ARG_IS_FILTER)
        }

        // With no saved sort both buttons get the unselected white and black style.
        if (isSorted) {
            if (sortingStatus == "ASC") {
                oldestCondition()
            } else {
                latestCondition()
            }
        } else {
            tvLatest.setBackground(
                ContextCompat.getDrawable(
                    this,
                    R.color.white
                )
            )
            tvLatest.setTextColor(ContextCompat.getColor(this, R.color.black))
            tvOldest.setBackground(
                ContextCompat.getDrawable(
                    this,
                    R.color.white
                )
            )
            tvOldest.setTextColor(ContextCompat.getColor(this, R.color.black))
        }

        // The date text is restored only when the caller flagged the list as filtered and sent a
        // start date. DateUtils turns each yyyy-MM-dd value into dd MMM yyyy for the field.
        if (isFiltered) {
            if (!dateStart.isNullOrEmpty()) {
                displayStartDate = DateUtils.parse(dateStart!!, "yyyy-MM-dd", "dd MMM yyyy")
                displayEndDate = DateUtils.parse(dateEnd, "yyyy-MM-dd", "dd MMM yyyy")
                etStartDate.setText("$displayStartDate - $displayEndDate")
                showResetDateButton()
            } else {
                hideResetDateButton()
            }
        }

        // Values other than "Y" or "N" leave both buttons unstyled but are still kept and returned
        // on apply.
        verifiedFilter = intent.getStringExtra(ARG_VERIFIED) ?: ""
        if (verifiedFilter != "") {
            if (verifiedFilter == "Y") {
                yesCondition()
            } else if (verifiedFilter == "N") {
                noCondition()
            }
        }

        // Same rule as verified: an unrecognised value is kept but no button is highlighted.
        receiptFilter = intent.getStringExtra(ARG_RECEIPT) ?: ""
        if (receiptFilter != "") {
            if (receiptFilter == "PROVIDED") {
                providedCondition()
            } else if (receiptFilter == "NOT_PROVIDED") {
                notProvidedCondition()
            }
        }
    }

    private fun latestClickListener() {
        tvLatest.setOnClickListener {
            latestCondition()
        }
    }

    /**
     * Highlights Latest and resets Oldest, then records a descending sort on claim_date. showItem
     * also calls it to restore state.
     */
    private fun latestCondition() {
        tvLatest.setBackground(ContextCompat.getDrawable(this, R.color.mainSolroren))
        tvLatest.setTextColor(ContextCompat.getColor(this, R.color.white))
        tvOldest.setBackground(ContextCompat.getDrawable(this, R.color.white))
        tvOldest.setTextColor(ContextCompat.getColor(this, R.color.black))
        sortingStatus = "DESC"
        sendOrderValue = "claim_date"
        isSorted = true
    }

    private fun oldestClickListener() {
        tvOldest.setOnClickListener {
            oldestCondition()
        }
    }

    /**
     * Mirror of latestCondition: ascending sort on claim_date with Oldest highlighted.
     */
    private fun oldestCondition() {
        tvLatest.setBackground(ContextCompat.getDrawable(this, R.color.white))
        tvLatest.setTextColor(ContextCompat.getColor(this, R.color.black))
        tvOldest.setBackground(ContextCompat.getDrawable(this, R.color.mainSolroren))
        tvOldest.setTextColor(ContextCompat.getColor(this, R.color.white))
        sortingStatus = "ASC"
        sendOrderValue = "claim_date"
        isSorted = true
    }

    private fun resetDateClickListener() {
        // Clears only the values sent back; the display dates keep their old text, which the
        // single-date dialog still checks.
        ivCloseRedWrapper.setOnClickListener {
            dateStart = null
            dateEnd = null
            etStartDate.setText(R.string.tap_to_set)
            ivCloseRedWrapper.visibility = View.GONE
        }
    }

    private fun hideResetDateButton() {
        ivCloseRedWrapper.visibility = View.GONE
    }

    private fun showResetDateButton() {
        ivCloseRedWrapper.visibility = View.VISIBLE
    }

    private fun itemDateClickListener() {
        etStartDate.setOnClickListener {
            showDateBottom()
        }
    }

    /**
     * Keeps the cache lists in step with the checklist; remove drops only the first matching
     * entry.
     */
    private val checkboxListener = object : LeaveTypeAdapter.LeaveTypeItemListener {
        override fun onCheckedBox(leaveType: String) {
            toCacheTypeIds.add(leaveType)
        }

        override fun onCheckedBoxName(apprName: String) {
            toCacheTypeNames.add(apprName)
        }

        override fun onUncheckedBox(leaveType: String) {
            toCacheTypeIds.remove(leaveType)
        }

        override fun onUncheckedBoxName(apprName: String) {
            toCacheTypeNames.remove(apprName)
        }
    }

    private fun verifiedYesClickListener() {
        etVerifiedYes.setOnClickListener {
            yesCondition()
        }
    }

    /**
     * Selects Yes and unselects No. Once either is chosen it can't be cleared on this screen
     * except through Reset, which closes it.
     */
    private fun yesCondition() {
        etVerifiedYes.setBackground(
            ContextCompat.getDrawable(
                this,
                R.drawable.cornerfull_blue_2dp
            )
        )
        etVerifiedYes.setTextColor(ContextCompat.getColor(this, R.color.white))
        etVerifiedNo.setBackground(
            ContextCompat.getDrawable(this, R.drawable.cornerfull_stroke_grey_2)
        )
        etVerifiedNo.setTextColor(ContextCompat.getColor(this, R.color.black))
        verifiedFilter = "Y"
    }

    private fun verifiedNoClickListener() {
        etVerifiedNo.setOnClickListener {
            noCondition()
        }
    }

    /**
     * Selects No: the styles are swapped relative to yesCondition and the filter becomes "N".
     */
    private fun noCondition() {
        etVerifiedYes.setBackground(
            ContextCompat.getDrawable(
                this,
                R.drawable.cornerfull_stroke_grey_2
            )
        )
        etVerifiedYes.setTextColor(ContextCompat.getColor(this, R.color.black))
        etVerifiedNo.setBackground(
            ContextCompat.getDrawable(this, R.drawable.cornerfull_blue_2dp)
        )
        etVerifiedNo.setTextColor(ContextCompat.getColor(this, R.color.white))
        verifiedFilter = "N"
    }

    private fun receiptProvidedClickListener() {
        etReceiptProvided.setOnClickListener {
            providedCondition()
        }
    }

    /**
     * Selects Provided and unstyles Not provided. The two receipt buttons work as a pair, like the
     * verified ones.
     */
    private fun providedCondition() {
        etReceiptProvided.setBackground(
            ContextCompat.getDrawable(
                this,
                R.drawable.cornerfull_blue_2dp
            )
        )
        etReceiptProvided.setTextColor(ContextCompat.getColor(this, R.color.white))
        etReceiptNotProvided.setBackground(
            ContextCompat.getDrawable(
                this,
                R.drawable.cornerfull_stroke_grey_2
            )
        )
        etReceiptNotProvided.setTextColor(ContextCompat.getColor(this, R.color.black))
        receiptFilter = "PROVIDED"
    }

    private fun receiptNotProvidedClickListener() {
        etReceiptNotProvided.setOnClickListener {
            notProvidedCondition()
        }
    }

    /**
     * Selects Not provided, the mirror of providedCondition.
     */
    private fun notProvidedCondition() {
        etReceiptProvided.setBackground(
            ContextCompat.getDrawable(
                this,
                R.drawable.cornerfull_stroke_grey_2
            )
        )
        etReceiptProvided.setTextColor(ContextCompat.getColor(this, R.color.black))
        etReceiptNotProvided.setBackground(
            ContextCompat.getDrawable(
                this,
                R.drawable.cornerfull_blue_2dp
            )
        )
        etReceiptNotProvided.setTextColor(ContextCompat.getColor(this, R.color.white))
        receiptFilter = "NOT_PROVIDED"
    }

    private fun resetClickListener() {
        // Returns defaults without reading the current choices: DESC, no sort or filter, empty
        // strings, order column "id" and the just-cleared approver lists.
        btnReset.setOnClickListener {
            toCacheTypeIds.clear()
            toCacheTypeNames.clear()

            val resultIntent = Intent()
            resultIntent.putExtra(ARG_SORTING_STATUS, "DESC")
            resultIntent.putExtra(ARG_IS_SORTING, false)
            resultIntent.putExtra(ARG_IS_FILTER, false)

            resultIntent.putExtra(ARG_DATE_START, "")
            resultIntent.putExtra(ARG_DATE_END, "")

            resultIntent.putExtra(ARG_ORDER_VALUE, "id")

            resultIntent.putExtra(ARG_USERNAME, "")
            resultIntent.putExtra(ARG_VERIFIED, "")
            resultIntent.putExtra(ARG_RECEIPT, "")

            resultIntent.putStringArrayListExtra(ARG_TYPE_CACHE_IDS, toCacheTypeIds)
            resultIntent.putStringArrayListExtra(ARG_TYPE_CACHE_NAMES, toCacheTypeNames)
            setResult(Activity.RESULT_OK, resultIntent)
            finish()
        }
    }

    private fun applyClickListener() {
        // isFiltered is rebuilt here: the employee text sets it, then each later check can only
        // turn it on. Example: blank employee text with dateStart set gives false and then true.
        // Sorting never affects it.
        btnApply.setOnClickListener {
            val username = etEmployee.text.toString().trim()
            if (username != "") {
                usernameFilter = username
                isFiltered = true
            } else {
                usernameFilter = ""
                isFiltered = false
            }

            // A start date alone counts as a filter; dateEnd is sent as it is, possibly null.
            if (!dateStart.isNullOrEmpty()) {
                isFiltered = true
            }

            if (toCacheTypeNames.isNotEmpty() || toCacheTypeIds.isNotEmpty()) {
                isFiltered = true
            }

            if (verifiedFilter != "" || receiptFilter != "") {
                isFiltered = true
            }

            val resultIntent = Intent()
            resultIntent.putExtra(ARG_SORTING_STATUS, sortingStatus)
            resultIntent.putExtra(ARG_IS_SORTING, isSorted)
            resultIntent.putExtra(ARG_IS_FILTER, isFiltered)

            resultIntent.putExtra(ARG_DATE_START, dateStart)
            resultIntent.putExtra(ARG_DATE_END, dateEnd)

            resultIntent.putExtra(ARG_ORDER_VALUE, sendOrderValue)

            resultIntent.putExtra(ARG_USERNAME, usernameFilter)
            resultIntent.putExtra(ARG_VERIFIED, verifiedFilter)
            resultIntent.putExtra(ARG_RECEIPT, receiptFilter)

            resultIntent.putStringArrayListExtra(ARG_TYPE_CACHE_IDS, toCacheTypeIds)
            resultIntent.putStringArrayListExtra(ARG_TYPE_CACHE_NAMES, toCacheTypeNames)
            setResult(Activity.RESULT_OK, resultIntent)
            finish()
        }
    }

    // Parses a JSON array of strings
    private inline fun <reified T> Gson.fromJson(json: String): ArrayList<String> =
        this.fromJson<ArrayList<String>>(json, object : TypeToken<ArrayList<String>>() {}.type)

    /**
     * Reads a string list extra from the launch intent, returning a new empty list when it is
     * absent.
     */
    private fun getStringExtra(fieldName: String): ArrayList<String> {
        return intent.getStringArrayListExtra(fieldName) ?: ArrayList()
    }

    /**
     * On API 21 and up the translucent flag from the first block is cleared again and the bar is
     * made transparent. On API 19 and 20 the translucent flag stays.
     */
    private fun setStatusBar() {
        // API 19-20: translucent status bar
        if (Build.VERSION.SDK_INT in 19..20) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        }

        // API 19 or later: lay the content out behind the status bar
        if (Build.VERSION.SDK_INT >= 19) {
            window.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        }

        // API 21 or later: transparent status bar color instead of the translucent flag
        if (Build.VERSION.SDK_INT >= 21) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            window.statusBarColor = Color.TRANSPARENT
        }
    }

    /**
     * Same status bar handling as setStatusBar, applied to a dialog's window; the safe calls do
     * nothing if the window is null.
     */
    private fun setStatusBarDialog(dialog: androidx.appcompat.app.AlertDialog) {

        if (Build.VERSION.SDK_INT in 19..20) {
            dialog.window?.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        }

        if (Build.VERSION.SDK_INT >= 19) {
            dialog.window?.decorView?.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        }

        if (Build.VERSION.SDK_INT >= 21) {
            dialog.window?.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            dialog.window?.statusBarColor = Color.TRANSPARENT
        }

        // This block runs after the clear above, so on API 27 and 28 the translucent flag ends up
        // set again.
        if (Build.VERSION.SDK_INT in 27..28) {
            dialog.window?.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        }

    }

    /**
     * Opens a full-screen single-date calendar dialog. A tag of "start" sets the range start, and
     * any other tag sets the end.
     */
    @SuppressLint("InflateParams")
    private fun showCalendarDialog(tag: String) {
        val builder = androidx.appcompat.app.AlertDialog.Builder(
            this,
            android.R.style.Theme_Light
        )
        val view = layoutInflater.inflate(R.layout.dialog_date_range_filter, null)
        builder.setView(view)
        val dialog = builder.create()
        // The title feature must be requested before show(), since it can't change once the
        // dialog's content is shown.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.show()
        // Called after show() so the changes apply to the window that is actually on screen.
        setStatusBarDialog(dialog)

        view.ivBack.setOnClickListener {
            dialog.cancel()
        }

        view.changeCalendarMonth.setOnClickListener {
            AppInfo.getMonthYearBottom(this, view)
        }

        calendarNewListener(view, dialog, tag)
    }

    @SuppressLint("SimpleDateFormat")
    private fun calendarNewListener(
        dialogView: View,
        dialog: androidx.appcompat.app.AlertDialog,
        tag: String
    ) {
        // Copies each tapped day into the view's date, keeping the current time of day, so the Set
        // button can read it back from calendarNew.date. The month arrives zero-based, as
        // Calendar.MONTH expects.
        dialogView.calendarNew.setOnDateChangeListener { _, i, i2, i3 ->
            val myCal =
                Calendar.getInstance()
            myCal.set(Calendar.YEAR, i)
            myCal.set(Calendar.MONTH, i2)
            myCal.set(Calendar.DAY_OF_MONTH, i3)
            val time: Long = myCal.timeInMillis
            dialogView.calendarNew.setDate(time, false, true)
        }

        // Formats the chosen day twice: dd MMM yyyy for display and yyyy-MM-dd for the result.
        dialogView.rlSetDate.setOnClickListener {
            try {
                val currentFocusedDate = Date(dialogView.calendarNew.date)
                val dateStr = SimpleDateFormat("dd MMM yyyy").format(currentFocusedDate)
                val sendDate = SimpleDateFormat("yyyy-MM-dd").format(currentFocusedDate)

                if (tag == "start") {
                    dateStart = sendDate
                    displayStartDate = dateStr
                    etStartDate.setText(displayStartDate)
                    // With no end chosen yet, the range collapses to one day: the end equals the
                    // start.
                    if (displayEndDate == null) {
                        dateEnd = dateStart
                    }
                    isFiltered = true
                    showResetDateButton()
                } else {
                    dateEnd = sendDate
                    displayEndDate = dateStr
                    // With no start yet, the end day also becomes the start. Otherwise the field
                    // shows the start date only.
                    if (displayStartDate == null) {
                        etStartDate.setText(displayEndDate)
                        dateStart = dateEnd
                    } else {
                        etStartDate.setText(displayStartDate)
                    }
                    isFiltered = true
                    showResetDateButton()
                }

                // dismiss sits inside the try, so when an exception is caught the dialog stays
                // open and nothing else happens.
                dialog.dismiss()

            } catch (e: Exception) {

            }
        }

    }

    @SuppressLint("SimpleDateFormat", "SetTextI18n")
    private fun showDateBottom() {
        val view = layoutInflater.inflate(R.layout.dialog_calendar_range, null)
        bottomSheetDialog = BottomSheetDialog(view.context)

        bottomSheetDialog.setContentView(view)
        bottomSheetDialog.show()
        // Date.year counts years since 1900. Example: for 120, yearFrom = 120 - 15 + 1900 = 2005
        // and yearTo = 120 + 15 + 1900 = 2035.
        val year = Date().year
        val numberOfYears = 15
        val yearFrom = year - numberOfYears + 1900
        val thisYear = Date().year
        val yearTo = year + numberOfYears + 1900

        val nextMonth = Calendar.getInstance()
        // The calendar runs from 1 January of yearFrom up to 1 January of yearTo + 1. The position
        // maths in picker_date assumes it starts in January.
        nextMonth.set(yearFrom, Calendar.JANUARY, 1)

        val end = Calendar.getInstance()
        end.set(yearTo + 1, Calendar.JANUARY, 1)

        val font =
            Typeface.createFromAsset(assets, "fonts/OpenSans-Regular.ttf")
        view.calendar_view.setTypeface(font)
        view.calendar_view.setDateTypeface(font)
        view.calendar_view.setTitleTypeface(font)

        // A saved start means a saved range: dateEnd must then hold a yyyy-MM-dd string too, or
        // parse fails.
        if (!dateStart.isNullOrEmpty()) {
            val dateStartInDate = SimpleDateFormat("yyyy-MM-dd").parse(dateStart)
            val dateEndInDate = SimpleDateFormat("yyyy-MM-dd").parse(dateEnd)
            val dates = arrayOf(dateStartInDate, dateEndInDate)
            // Month titles are formatted in the app's chosen language, taken from AppInfo.
            view.calendar_view.init(
                nextMonth.time,
                end.time,
                SimpleDateFormat("MMMM yyyy", Locale(AppInfo.getLanguage(this)))
            )
                .inMode(CalendarPickerView.SelectionMode.RANGE)
                .withSelectedDates(dates.toList())
        } else {

            // With no saved range, today is pre-selected.
            view.calendar_view.init(
                nextMonth.time,
                end.time,
                SimpleDateFormat("MMMM yyyy", Locale(AppInfo.getLanguage(this)))
            )
                .inMode(CalendarPickerView.SelectionMode.RANGE)
                .withSelectedDate(Date())

        }

        view.picker_choose.setOnClickListener {
            // The range is the first and last selected dates. Picking one day gives a list of size
            // 1, so start and end are the same day.
            val dates: List<Date> = view.calendar_view.selectedDates

            displayStartDate = SimpleDateFormat("dd MMM yyyy").format(dates[0])
            dateStart = SimpleDateFormat("yyyy-MM-dd").format(dates[0])

            displayEndDate = SimpleDateFormat("dd MMM yyyy").format(dates[dates.size - 1])
            dateEnd = SimpleDateFormat("yyyy-MM-dd").format(dates[dates.size - 1])

            etStartDate.setText("$displayStartDate - $displayEndDate")
            isFiltered = true
            showResetDateButton()
            bottomSheetDialog.dismiss()
        }

        view.picker_date.setOnClickListener {
            val m = view.calendar_view.layoutManager
            // Each month is one row, starting with January of yearFrom. Example: position 27 gives
            // month 27 % 12 = 3 (April, zero-based) and year yearFrom + 2.
            val p = (m as LinearLayoutManager).findFirstVisibleItemPosition()
            var currMonth = p % 12
            var currYear = floor((p / 12).toDouble()).toInt() + (yearFrom)
            showMonthYearDialog(yearFrom, yearTo, view, currMonth, currYear)
        }

    }

    /**
     * Shows month and year wheels set to the month in view. On Choose it scrolls the range
     * calendar to that month; Cancel just closes the dialog.
     */
    private fun showMonthYearDialog(
        startYear: Int,
        endYear: Int,
        viewDateRange: View,
        currMonth: Int,
        currYear: Int
    ) {
        val builder =
            androidx.appcompat.app.AlertDialog.Builder(this, R.style.ActionThemeDialog)
        val view = layoutInflater.inflate(R.layout.dialog_month_picker, null)
        val mp_month_number = view.findViewById<NumberPicker>(R.id.picker_month)
        val mp_year_number = view.findViewById<NumberPicker>(R.id.picker_year)
        val relative_cancel =
            view.findViewById<RelativeLayout>(R.id.relative_cancel)
        val relative_choose =
            view.findViewById<RelativeLayout>(R.id.relative_choose)
        val calendar = Calendar.getInstance()
        val font =
            Typeface.createFromAsset(assets, "fonts/OpenSans-Regular.ttf")
        mp_month_number.typeface = font
        mp_year_number.typeface = font

        // The month wheel values are 0 to 11, matching Calendar.MONTH, and show the fixed names
        // from Months.
        mp_month_number.minValue = 0
        mp_month_number.maxValue = Months.size - 1
        mp_month_number.wrapSelectorWheel = true


        mp_month_number.displayedValues = Months
        mp_month_number.value = currMonth
        mp_month_number.setFormatter { i -> Months[i] }

        // The year wheel covers the same yearFrom to yearTo span as the range calendar.
        mp_year_number.minValue = startYear
        mp_year_number.maxValue = endYear
        mp_year_number.value = currYear

        builder.setView(view)
        val dialog = builder.create()
        dialog.show()

        relative_choose.setOnClickListener {
            val calendar = Calendar.getInstance()
            // Day 28 exists in every month, so setting it never rolls over into the next month.
            calendar.set(mp_year_number.value, mp_month_number.value, 28)

            viewDateRange.calendar_view.scrollToDate(calendar.time)
            dialog.dismiss()
        }

        relative_cancel.setOnClickListener {
            dialog.dismiss()
        }
    }

    /**
     * Extra keys shared by the launch intent and the result intent, so both sides must use these
     * same strings.
     */
    companion object {
        private const val ARG_SORTING_STATUS = "arg_sorting_status"
        private const val ARG_IS_SORTING = "arg_is_sorting"
        private const val ARG_IS_FILTER = "arg_is_filter"
        private const val ARG_DATE_START = "arg_date_start"
        private const val ARG_DATE_END = "arg_date_end"
        private const val ARG_ORDER_VALUE = "arg_order_value"
        private const val ARG_USERNAME = "arg_username"
        private const val ARG_VERIFIED = "arg_verified"
        private const val ARG_RECEIPT = "arg_receipt"
        /**
         * Same literal that onCreate passes to getStringExtra when reading the checked approver
         * ids.
         */
        private const val ARG_TYPE_CACHE_IDS = "arg_type_cache_ids"
        private const val ARG_TYPE_CACHE_NAMES = "arg_type_cache_names"

        /**
         * Fixed English names, indexed 0 to 11 like Calendar.MONTH, used as the month wheel's
         * labels whatever the app language.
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
