/*
 * Screen for choosing how the overtime requisition list is sorted and filtered, and for handing
 * those choices back to the screen that opened it. showItem first loads the current choices from
 * the launching intent's extras and restores the highlighted sort button and the date text. The
 * click listeners then change the shared fields: sort direction, order column, date range and
 * username. Apply packs those fields into a RESULT_OK intent, while Reset returns fixed defaults
 * without reading them. Dates are stored as yyyy-MM-dd strings and shown as dd MMM yyyy.
 */
package com.solroren.lm.wmsmobile.ui.overtimerequisition

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.utilities.AppInfo
import com.solroren.lm.wmsmobile.utilities.DateUtils
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.savvi.rangedatepicker.CalendarPickerView
import com.shawnlin.numberpicker.NumberPicker
import kotlinx.android.synthetic.main.activity_ovt_requisition_filter.*
import kotlinx.android.synthetic.main.dialog_calendar_range.view.*
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class OvtRequisitionFilter : AppCompatActivity() {

    private lateinit var bottomSheetDialog : BottomSheetDialog
    private var isApproval: Boolean = false
    private var isSorted : Boolean = false
    private var isFiltered : Boolean = false
    /**
     * Either "DESC" (latest first) or "ASC" (oldest first); it is sent back as arg_sorting_status.
     */
    private var sortingStatus : String = "DESC"
    /**
     * Stays "id" unless a sort button is tapped or a sorted state is restored; latestCondition and
     * oldestCondition switch it to "ot_date".
     */
    private var sendOrderValue : String = "id"
    /**
     * Stored in yyyy-MM-dd form; null or empty means no date range is set. dateEnd is always
     * written together with it.
     */
    private var dateStart : String? = null
    private var dateEnd : String? = null
    private var displayStartDate : String? = null
    private var displayEndDate : String? = null
    private var usernameFilter : String = ""

    companion object {
        private val Months = arrayOf("January", "February", "March", "April",
            "May", "June", "July", "August", "September", "October", "November", "December")
    }

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(AppInfo.getBaseContextLanguage(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ovt_requisition_filter)

        // Only approval mode shows the employee field and pre-fills it from arg_username;
        // otherwise usernameFilter stays empty.
        isApproval = intent.getBooleanExtra("isApproval", false)
        if(isApproval) {
            containerEmployee.visibility = View.VISIBLE
            etEmployee.visibility = View.VISIBLE
            usernameFilter = intent.getStringExtra("arg_username") ?: ""
            etEmployee.setText(usernameFilter)
        } else {
            containerEmployee.visibility = View.GONE
            etEmployee.visibility = View.GONE
        }


        // Runs before the listeners are attached, so the restored fields and highlighting are in
        // place before any tap can change them.
        showItem()

        ivCloseWhite.setOnClickListener {
            finish()
        }
        latestClickListener()
        oldestClickListener()
        itemDateClickListener()
        resetDateClickListener()
        resetClickListener()
        applyClickListener()
    }


    private fun applyClickListener() {
        btnApply.setOnClickListener {
            val text = etEmployee.text.toString().trim()
            // The branches reduce to two outcomes: the trimmed text becomes the username, and
            // isFiltered is true when the text or dateStart is non-empty. For example, empty text
            // with a chosen range gives isFiltered true and username "". This recomputation also
            // corrects isFiltered after the range is cleared with the red close button.
            usernameFilter = if(text != "" && !dateStart.isNullOrEmpty()) {
                isFiltered = true
                text
            } else if(text != "" && dateStart.isNullOrEmpty()) {
                isFiltered = true
                text
            } else if(text == "" && !dateStart.isNullOrEmpty()) {
                isFiltered = true
                ""
            } else if(text == "" && dateStart.isNullOrEmpty()) {
                isFiltered = false
                ""
            } else {
                isFiltered = false
                ""
            }
            // dateStart and dateEnd are sent as null when no range was picked, unlike Reset, which
            // sends empty strings.
            val returnIntent = Intent()
            returnIntent.apply {
                putExtra("arg_sorting_status", sortingStatus)
                putExtra("arg_is_sorting", isSorted)
                putExtra("arg_is_filter", isFiltered)
                putExtra("arg_date_start", dateStart)
                putExtra("arg_date_end",  dateEnd)
                putExtra("arg_order_value",  sendOrderValue)
                putExtra("arg_username", usernameFilter)
            }
            setResult(RESULT_OK, returnIntent)
            finish()
        }
    }

    private fun showResetDateButton() {
        ivCloseRedWrapper.visibility = LinearLayout.VISIBLE
    }

    private fun hideResetDateButton() {
        ivCloseRedWrapper.visibility = LinearLayout.GONE
    }

    private fun itemDateClickListener() {
        etStartDate.setOnClickListener {
            showDateBottom()
        }
    }



    @SuppressLint("SimpleDateFormat", "SetTextI18n")
    private fun showDateBottom() {
        val view = layoutInflater.inflate(R.layout.dialog_calendar_range, null)

        bottomSheetDialog = BottomSheetDialog(view.context)
        bottomSheetDialog.setContentView(view)
        bottomSheetDialog.show()

        // Date().year counts years since 1900, so adding 1900 gives the calendar year. For a
        // current year Y, the calendar starts on 1 January of Y-15 and is bounded by 1 January of
        // Y+16, and the year picker covers Y-15 to Y+15.
        val startYear = Date().year - 15 + 1900
        val endYear = Date().year + 15 + 1900
        val nextYear = Date().year + 16 + 1900

        val startCalendar = Calendar.getInstance()
        startCalendar.set(startYear, Calendar.JANUARY, 1)

        val nextYearCalendar = Calendar.getInstance()
        nextYearCalendar.set(nextYear, Calendar.JANUARY, 1)

        val typeface = Typeface.createFromAsset(assets, "fonts/OpenSans-Regular.ttf")
        view.calendar_view.setTypeface(typeface)
        view.calendar_view.setDateTypeface(typeface)
        view.calendar_view.setTitleTypeface(typeface)


        // An existing range is pre-selected by parsing both stored strings back into dates; with
        // no range, today is selected instead. The else branch also runs when dateStart is empty.
        if (!dateStart.isNullOrEmpty()) {
            val sDate = SimpleDateFormat("yyyy-MM-dd").parse(dateStart)
            val eDate = SimpleDateFormat("yyyy-MM-dd").parse(dateEnd)
            val dates = listOf(sDate, eDate)
            view.calendar_view
                .init(startCalendar.time, nextYearCalendar.time, SimpleDateFormat("MMMM yyyy", Locale(AppInfo.getLanguage(this))))
                .inMode(CalendarPickerView.SelectionMode.RANGE)
                .withSelectedDates(dates)
        } else {
            view.calendar_view
                .init(startCalendar.time, nextYearCalendar.time, SimpleDateFormat("MMMM yyyy", Locale(AppInfo.getLanguage(this))))
                .inMode(CalendarPickerView.SelectionMode.RANGE)
                .withSelectedDate(Date())
        }


        // In RANGE mode the first and last selected dates are taken as start and end. If a single
        // day is picked, both ends are that day.
        view.picker_choose.setOnClickListener {
            val dates = view.calendar_view.selectedDates
            displayStartDate = SimpleDateFormat("dd MMM yyyy").format(dates[0])
            dateStart = SimpleDateFormat("yyyy-MM-dd").format(dates[0])
            displayEndDate = SimpleDateFormat("dd MMM yyyy").format(dates[dates.size - 1])
            dateEnd = SimpleDateFormat("yyyy-MM-dd").format(dates[dates.size - 1])
            etStartDate.setText("$displayStartDate - $displayEndDate")
            isFiltered = true
            showResetDateButton()
            bottomSheetDialog.dismiss()
        }


        // The calendar lists one item per month from January of startYear, so the first visible
        // position gives the month and year. For example, position 37 gives month index 37 % 12 =
        // 1 (February) and year startYear + 3.
        view.picker_date.setOnClickListener {
            val mLayoutManager = view.calendar_view.getLayoutManager()
            val position = (mLayoutManager as LinearLayoutManager).findFirstVisibleItemPosition()
            val currMonth = position%12
            val currYear = (position/12).toDouble()
            val realCurrYear = Math.floor(currYear).toInt()+startYear
            showMonthYearDialog(startYear, endYear, view, currMonth, realCurrYear)
        }
    }

    /**
     * Opens a month/year wheel seeded with the calendar's visible month. Choosing scrolls the
     * range calendar to that month; it does not change the selection.
     */
    private fun showMonthYearDialog(startYear: Int, endYear: Int, viewDateRange: View, currMonth: Int, currYear: Int) {
        val dialogBuilder = AlertDialog.Builder(this, R.style.ActionThemeDialog)
        val dialogView = layoutInflater.inflate(R.layout.dialog_month_picker, null)
        val monthPicker = dialogView.findViewById(R.id.picker_month) as NumberPicker
        val yearPicker = dialogView.findViewById(R.id.picker_year) as NumberPicker
        val pickerCancel = dialogView.findViewById(R.id.relative_cancel) as RelativeLayout
        val pickerChoose = dialogView.findViewById(R.id.relative_choose) as RelativeLayout
        val calendar = Calendar.getInstance()
        val typeface = Typeface.createFromAsset(assets, "fonts/OpenSans-Regular.ttf")

        monthPicker.setTypeface(typeface)
        yearPicker.setTypeface(typeface)


        // Indices 0–11 match Calendar's month constants, where January is 0. That is why
        // monthPicker.value can be passed straight to Calendar.set below.
        monthPicker.minValue = 0
        monthPicker.maxValue = Months.size - 1
        monthPicker.wrapSelectorWheel = true
        monthPicker.displayedValues = Months
        monthPicker.value = currMonth

        monthPicker.setFormatter { month: Int -> Months[month] }

        // The year bounds come from showDateBottom, so the wheel cannot scroll past the months the
        // calendar holds.
        yearPicker.minValue = startYear
        yearPicker.maxValue = endYear
        yearPicker.value = currYear

        dialogBuilder.setView(dialogView)
        val b = dialogBuilder.create()
        b.show()

        pickerChoose.setOnClickListener {
            val setDate = Calendar.getInstance()
            // Day 28 exists in every month, so the date never overflows into the next month
            setDate[yearPicker.value, monthPicker.value] = 28
            viewDateRange.calendar_view.scrollToDate(setDate.time)
            b.dismiss()
        }
        pickerCancel.setOnClickListener { b.dismiss() }
    }


    /**
     * Clears only the range and its display. isFiltered is left as it was and is recomputed when
     * Apply is tapped.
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
     * Returns the defaults directly, without touching the activity's fields: DESC, not sorted, not
     * filtered, order by "id", empty dates and empty username.
     */
    private fun resetClickListener() {
        btnReset.setOnClickListener {
            val returnIntent = Intent()
            returnIntent.apply {
                putExtra("arg_sorting_status", "DESC")
                putExtra("arg_is_sorting", false)
                putExtra("arg_is_filter", false)
                putExtra("arg_date_start", "" )
                putExtra("arg_date_end",  "")
                putExtra("arg_order_value",  "id")
                putExtra("arg_username", "")
            }
            setResult(RESULT_OK, returnIntent)
            finish()
        }
    }

    private fun latestClickListener() {
        tvLatest.setOnClickListener {
            latestCondition()
        }
    }

    /**
     * Any sorting state from a previous Apply comes in through the launching intent's extras under
     * the same keys this screen returns.
     */
    @SuppressLint("SetTextI18n")
    private fun showItem() {
        hideResetDateButton()

        intent.extras?.let {
            isSorted = it.getBoolean("arg_is_sorting")
            // The !! means that whenever the intent carries any extras, arg_sorting_status must be
            // among them; otherwise this line throws.
            sortingStatus = it.getString("arg_sorting_status")!!
            dateStart = it.getString("arg_date_start")
            dateEnd = it.getString("arg_date_end")
            isFiltered = it.getBoolean("arg_is_filter")
        }

        // Any status other than "ASC" is shown as latest. Both condition functions also set
        // sendOrderValue to "ot_date", which is not itself passed in.
        if(isSorted) {
            when(sortingStatus) {
                "ASC" -> {
                    oldestCondition()
                }
                else -> {
                    latestCondition()
                }
            }
        } else {
            // When unsorted, neither button is highlighted, and sendOrderValue keeps its default
            // "id".
            tvLatest.background = ContextCompat.getDrawable(this, R.color.white)
            tvLatest.setTextColor(ContextCompat.getColor(this, R.color.black))
            tvOldest.background = ContextCompat.getDrawable(this, R.color.white)
            tvOldest.setTextColor(ContextCompat.getColor(this, R.color.black))
        }


        // The reset button was hidden at the start, so it only reappears when a restored range
        // actually has a start date.
        if(isFiltered) {
            if(!dateStart.isNullOrEmpty()) {
                displayStartDate = DateUtils.parse(dateStart, "yyyy-MM-dd", "dd MMM yyyy")
                displayEndDate = DateUtils.parse(dateEnd, "yyyy-MM-dd", "dd MMM yyyy")
                etStartDate.setText("$displayStartDate - $displayEndDate")
                showResetDateButton()
            } else {
                hideResetDateButton()
            }
        }
    }

    /**
     * Highlights Latest and clears Oldest, then marks the result as sorted by ot_date in
     * descending order. Both the tap handler and showItem use it.
     */
    private fun latestCondition() {
        tvLatest.background = ContextCompat.getDrawable(this, R.color.mainSolroren)
        tvLatest.setTextColor(ContextCompat.getColor(this, R.color.white))
        tvOldest.background = ContextCompat.getDrawable(this, R.color.white)
        tvOldest.setTextColor(ContextCompat.getColor(this, R.color.black))
        sortingStatus = "DESC"
        sendOrderValue = "ot_date"
        isSorted = true
    }

    private fun oldestClickListener() {
        tvOldest.setOnClickListener {
            oldestCondition()
        }
    }

    /**
     * Mirror of latestCondition: highlights Oldest and sets ascending order on ot_date.
     */
    private fun oldestCondition() {
        tvLatest.background = ContextCompat.getDrawable(this, R.color.white)
        tvLatest.setTextColor(ContextCompat.getColor(this, R.color.black))
        tvOldest.background = ContextCompat.getDrawable(this, R.color.mainSolroren)
        tvOldest.setTextColor(ContextCompat.getColor(this, R.color.white))
        sortingStatus = "ASC"
        sendOrderValue = "ot_date"
        isSorted = true
    }
}
