/*
 * Shows the work shifts of the month displayed in a CompactCalendarView, both as a list in a
 * RecyclerView and as event markers on the calendar. Opening the screen, scrolling the month,
 * applying a filter or resetting it all go through refreshWorkShift. That method clears the shared
 * list and paging offset, works out the month's first and last day, and calls getWorkShift, whose
 * API response dataProcessing appends to the list before redrawing the calendar events. A separate
 * shift-code request fills the labels and ids handed to WorkShiftFilterActivity. The filter's
 * returned ids are mapped back to shift codes, which become part of the next list request. All
 * subscriptions are collected in one CompositeDisposable that is disposed in onDestroy.
 */
package com.solroren.lm.wmsmobile.ui.workshift

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.api.ApiClient
import com.solroren.lm.wmsmobile.data.model_payload.FilterWorkShift
import com.solroren.lm.wmsmobile.data.model_payload.FilterWorkShiftModel
import com.solroren.lm.wmsmobile.data.model_payload.WorkShiftPayload
import com.solroren.lm.wmsmobile.data.model_response.DataShiftCode
import com.solroren.lm.wmsmobile.data.model_response.DataWorkShift
import com.solroren.lm.wmsmobile.data.model_response.ShiftCodeResponse
import com.solroren.lm.wmsmobile.data.model_response.WorkShiftResponse
import com.solroren.lm.wmsmobile.utilities.AppInfo
import com.solroren.lm.wmsmobile.utilities.PrefsHelperB
import com.github.sundeepk.compactcalendarview.CompactCalendarView
import com.github.sundeepk.compactcalendarview.domain.Event
import com.google.android.material.snackbar.Snackbar
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_work_shift.*
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class WorkShiftActivity : AppCompatActivity() {
    private var workShiftAdapter: WorkShiftAdapter? = null
    private var listWorkShift = ArrayList<DataWorkShift>()
    /**
     * Holds whichever subscription started last, from either the shift-code request or the
     * work-shift request.
     */
    private lateinit var disposable: Disposable
    private val disposables = CompositeDisposable()
    /**
     * Only the work-shift request, kept apart so refreshWorkShift can cancel it without touching
     * the shift-code request.
     */
    private var workShiftDisposable: Disposable? = null
    /**
     * Offset sent with each list request. It is reset to 0 by refreshWorkShift and set to the
     * accumulated list size after each non-empty page.
     */
    private var skip: Int = 0
    private var dataCounter = 0
    private var dateStart: String? = null
    private var dateEnd: String? = null
    private var listShiftCode = ArrayList<DataShiftCode>()
    private var dialogAvi: AlertDialog? = null
    /**
     * Sort direction and sort field sent with every list request.
     */
    private var sortingStatus = "ASC"
    private var sendOrderValue = "date_time"
    private var filterSubmission: FilterWorkShift? = null
    /**
     * Parallel to saveTypeIds: the entry at each index comes from the same DataShiftCode, so the
     * filter screen can pair label and id by position.
     */
    private var saveTypeNames = ArrayList<String>()
    private var saveTypeIds = ArrayList<String>()
    /**
     * Entries are compared with shift_id strings in onActivityResult and sent back to the filter
     * screen as its previous selection.
     */
    private var fromCacheTypeNames = ArrayList<String>()
    /**
     * shift_code values put into the request filter; an empty list means no shift-code filter is
     * sent.
     */
    private var selectedShiftCode = ArrayList<String>()
    private var isFiltered = false

    companion object {
        /**
         * Request code that onActivityResult checks to recognise the filter screen's result.
         */
        const val FILTER_SHIFT = 123
    }

    /**
     * The first page (skip 0) hides the centre spinner, shows arrowMore when rows arrive, and
     * otherwise swaps the list for tvNoData. A later page only hides the bottom progress bar, and
     * an empty later page leaves the views as they were. Example: a first page of 100 rows sets
     * skip to 100, and a next page of 40 sets it to 140.
     */
    private fun dataProcessing(data : List<DataWorkShift>) {
        if (skip > 0) {
            hideProgressBar()
            this.dataCounter = data.size
            if (data.isNotEmpty()) {
                for (item in data) {
                    listWorkShift.add(item)
                }
                workShiftAdapter?.setList(listWorkShift)
                skip = listWorkShift.size
                tvNoData.visibility =View.GONE
                rv_work_shift.visibility =View.VISIBLE
            }
        } else {
            hideLoadingDialog()
            this.dataCounter = data.size
            if (data.isNotEmpty()) {
                for (item in data) {
                    listWorkShift.add(item)
                }
                workShiftAdapter?.setList(listWorkShift)
                skip = listWorkShift.size
                arrowMore.visibility = View.VISIBLE
                tvNoData.visibility = View.GONE
                rv_work_shift.visibility = View.VISIBLE
            }
            else {
                rv_work_shift.visibility = View.GONE
                tvNoData.visibility = View.VISIBLE
            }
        }
        // Runs even for an empty page and redraws markers from the whole accumulated list, not
        // just the new page.
        initCalendarEvents(listWorkShift)
    }

    private fun getShiftCode(){
        val mAPIService = ApiClient().apiService
        // Both preferences are unwrapped with !!, so they must be set before this screen opens.
        mAPIService.listShiftCode(PrefsHelperB.token!!, PrefsHelperB.cusId!!)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<ShiftCodeResponse> {
                override fun onComplete() {}
                override fun onSubscribe(d: Disposable) {
                    disposable = d
                    disposables.add(d)
                }
                override fun onNext(data: ShiftCodeResponse) {
                    // Only code 200 refreshes the shift-code lists; any other code keeps the
                    // previous lists and shows the server message.
                    if (data.response_code == 200) {
                        shiftCodeProcessing(data.data)
                    } else {
                        Snackbar.make(rootWorkShift, data.message, Snackbar.LENGTH_LONG).show()

                    }
                }
                override fun onError(e: Throwable) {
                    hideLoadingDialog()
                    Snackbar.make(rootWorkShift, e.message.toString(), Snackbar.LENGTH_LONG).show()
                }
            })

    }
    @SuppressLint("SetTextI18n")
    private fun getWorkShift() {
        val token = PrefsHelperB.token
        val cusId = PrefsHelperB.cusId
        // When either preference is missing, no request is sent.
        if (token != null && cusId != null) {
            // listOfNotNull drops a null bound. The range filter is only attached when dateStart
            // is non-blank, and the shift-code filter only when a selection exists; otherwise each
            // slot is null.
            val filterRangeDate = FilterWorkShiftModel(matchMode = "in", value = listOfNotNull(dateStart , dateEnd))
            val filterShiftCode = FilterWorkShiftModel(matchMode = "in", value = selectedShiftCode)
            filterSubmission = FilterWorkShift(if (dateStart != null && dateStart!!.isNotBlank()) {
                filterRangeDate
            } else {
                null
            }, if (selectedShiftCode.isNotEmpty()) {
                filterShiftCode
            } else {
                null
            })
            // Requests pages of 100 rows starting at skip. An empty cusId is sent as 0, and any
            // other value is parsed with toInt.
            val getInventory = WorkShiftPayload(token, 100,skip,sendOrderValue,sortingStatus
                ,if(cusId == "")0 else cusId.toInt(), filterSubmission)

            val mAPIService = ApiClient().apiService
            mAPIService.listWorkShift(getInventory)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<WorkShiftResponse> {
                    override fun onComplete() {}
                    override fun onSubscribe(d: Disposable) {
                        disposable = d
                        // Stored separately so a refresh can cancel this request before a new one
                        // starts.
                        workShiftDisposable = d
                        disposables.add(d)
                    }
                    override fun onNext(data: WorkShiftResponse) {
                        // Runs before the response code is checked, so the spinner is hidden for
                        // any response.
                        hideLoadingDialog()
                        if (data.response_code == 200) {
                            dataProcessing(data.data)
                        } else {
                            Snackbar.make(rootWorkShift, data.message, Snackbar.LENGTH_LONG).show()
                        }
                    }

                    override fun onError(e: Throwable) {
                        hideLoadingDialog()
                        Snackbar.make(rootWorkShift, e.message.toString(), Snackbar.LENGTH_LONG)
                            .show()
                    }
                })
        }
    }

    /**
     * The centre spinner, which covers a first-page load.
     */
    private fun hideLoadingDialog() {
        progressBar.visibility = View.GONE
    }

    /**
     * The bottom bar, which covers loading of a later page.
     */
    private fun hideProgressBar() {
        progressBarBottom.visibility = View.GONE
    }

    private fun initButtons() {
        back_work_shift.setOnClickListener {
            finish()
        }
        sortFilterClickListener()
    }

    private fun initCalendar() {
        compactcalendar_view.shouldDrawIndicatorsBelowSelectedDays(true)
        compactcalendar_view.setEventIndicatorStyle(CompactCalendarView.FILL_LARGE_INDICATOR)
        // The calendar's locale follows the app language from AppInfo rather than the device
        // locale.
        compactcalendar_view.setLocale(TimeZone.getDefault(),  Locale(AppInfo.getLanguage(this)))
        compactcalendar_view.setUseThreeLetterAbbreviation(true)
        setMonthYear()
        setCalendarListener()
    }

    @SuppressLint("SimpleDateFormat")
    private fun initCalendarEvents(shiftToShow: ArrayList<DataWorkShift>) {
        val dateFormat = SimpleDateFormat("dd MMM yyyy", Locale("en"))
        compactcalendar_view.removeAllEvents()
        for (item in shiftToShow) {
            val date = dateFormat.parse(item.date_time)
            val eventHighlight =
                Event(
                    resources.getColor(R.color.yellow_stroke),
                    date.time,
                    item
                )
            compactcalendar_view.addEvent(eventHighlight)
        }
    }

    private fun initRecyclerView() {
        rv_work_shift.layoutManager =
            LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        workShiftAdapter = WorkShiftAdapter()
        workShiftAdapter?.setList(listWorkShift)
        workShiftAdapter?.setOnItemClickListener(object : WorkShiftAdapter.OnItemClickListener {
            override fun onClickItem(view: View, item: DataWorkShift, position: Int) {
            }
        })
        rv_work_shift.adapter = workShiftAdapter
        workShiftAdapter?.notifyDataSetChanged()
        rv_work_shift.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // canScrollVertically(1) is false once no more content lies below.
                if (!recyclerView.canScrollVertically(1)) {
                    // We have reached the bottom of the list
                    arrowMore.visibility = View.GONE
                }
            }
        })
    }

    @SuppressLint("SimpleDateFormat")
    private fun refreshWorkShift(firstDayOfNewMonth: Date?) {
        workShiftDisposable?.dispose()
        skip = 0
        dataCounter = 0
        listWorkShift.clear()
        workShiftAdapter?.setList(listWorkShift)
        showLoadingDialog()
        if (firstDayOfNewMonth != null) {
            val myCalendar = Calendar.getInstance()
            myCalendar.time = firstDayOfNewMonth

            val min = myCalendar.getActualMinimum(Calendar.DAY_OF_MONTH)
            myCalendar[Calendar.DAY_OF_MONTH] = min

            dateStart = SimpleDateFormat("yyyy-MM-dd").format(myCalendar.time)
            // getActualMaximum gives the real last day (28 to 31) of the month, including
            // leap-year February.
            val max = myCalendar.getActualMaximum(Calendar.DAY_OF_MONTH)
            myCalendar[Calendar.DAY_OF_MONTH] = max
            dateEnd = SimpleDateFormat("yyyy-MM-dd").format(myCalendar.time)
            getWorkShift()
        }
    }

    /**
     * Only clears filter state; callers refresh the list afterwards.
     */
    private fun resetFilter() {
        isFiltered = false
        fromCacheTypeNames.clear()
        selectedShiftCode.clear()
    }

    private fun setCalendarListener() {
        left_calendar.setOnClickListener {
            compactcalendar_view.scrollLeft()
        }
        right_calendar.setOnClickListener {
            compactcalendar_view.scrollRight()
        }
        compactcalendar_view.setListener(object: CompactCalendarView.CompactCalendarViewListener {
            override fun onDayClick(dateClicked: Date) {
                val selectedDate = getCalDate(dateClicked)

                // Both branches set the same transparent background.
                if (selectedDate == getCalDate(Date())) {
                    compactcalendar_view.setCurrentSelectedDayBackgroundColor(resources.getColor(R.color.transparent))

                } else {
                    compactcalendar_view.setCurrentSelectedDayBackgroundColor(resources.getColor(R.color.transparent))

                }
                // Scrolls to the first shift whose day matches the clicked day. The return exits
                // onDayClick itself, because forEachIndexed is inline. If no shift falls on that
                // day, nothing scrolls.
                listWorkShift.forEachIndexed { index, item ->
                    val formatDate = SimpleDateFormat("dd MMM yyyy", Locale.US)
                    val date = formatDate.parse(item.date_time)
                    if (selectedDate == getCalDate(date!!)) {
                        rv_work_shift.smoothScrollToPosition(index)
                        return
                    }
                }
            }

            // Scrolling the month reloads from scratch, so the previous month's rows are dropped.
            override fun onMonthScroll(firstDayOfNewMonth: Date?) {
                setMonthYear()
                refreshWorkShift(firstDayOfNewMonth)
            }
        })
    }

    @SuppressLint("SetTextI18n", "SimpleDateFormat")
    private fun setMonthYear() {
        val currentMonth = compactcalendar_view.firstDayOfCurrentMonth
        val dateMonthYear = "01 " + (currentMonth.month + 1) + " " + (currentMonth.year + 1900)
        val format = SimpleDateFormat("dd M yyyy", Locale(AppInfo.getLanguage(this)))
        val formatMonthYear = SimpleDateFormat("MMMM yyyy", Locale(AppInfo.getLanguage(this)))
        val convDate = format.parse(dateMonthYear)
        val date = formatMonthYear.format(Date(convDate.time))
        month_year_calendar.text = date
    }

    /**
     * Called before setContentView. API 19 and 20 get a translucent status bar. API 21 and up
     * instead get a transparent status-bar colour, and on all of these the layout extends behind
     * the bar.
     */
    private fun setStatusBar() {
        val version = Build.VERSION.SDK_INT
        /* Android 4.4 (API 19 and 20) */
        if (Build.VERSION_CODES.KITKAT <= version && version <= 20) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        }
        /* Android 4.4 (API 19) and above */
        if (version >= Build.VERSION_CODES.KITKAT) {
            window.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        }
        /* Android 5 (API 21) and above */
        if (version >= Build.VERSION_CODES.LOLLIPOP) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            window.statusBarColor = Color.TRANSPARENT
        }
    }

    /**
     * Rebuilds all three lists together, so an index refers to the same shift in each. Labels read
     * as hour_start - hour_end (shift_code), and ids are kept as strings for the intent extras.
     */
    private fun shiftCodeProcessing(data: List<DataShiftCode>){
        listShiftCode.clear()
        saveTypeNames.clear()
        saveTypeIds.clear()
        if(data.isNotEmpty()) {
            for (item in data) {
                listShiftCode.add(item)
                saveTypeNames.add(item.hour_start+" - "+item.hour_end+" "+"("+item.shift_code+")")
                saveTypeIds.add(item.shift_id.toString())
            }

        }
    }

    /**
     * Also hides tvNoData so the empty message does not show behind the spinner.
     */
    private fun showLoadingDialog() {
        tvNoData.visibility = View.GONE
        progressBar.visibility = View.VISIBLE
    }

    private fun showProgressBar() {
        progressBarBottom.visibility = View.VISIBLE
    }

    private fun showResetFilter() {
        if(isFiltered){
            tvTextResetAll.visibility = View.VISIBLE
        }else{
            tvTextResetAll.visibility = View.GONE
        }
    }

    /**
     * Hands the filter screen its current state and the shift-code labels and ids; the result
     * comes back through onActivityResult under FILTER_SHIFT.
     */
    private fun sortFilterClickListener() {
        inSortFilter.setOnClickListener {
            val intent = Intent(this, WorkShiftFilterActivity::class.java)
            intent.putExtra("arg_is_filter", isFiltered)
            intent.putExtra("arg_type_names", saveTypeNames)
            intent.putExtra("arg_type_ids", saveTypeIds)
            intent.putStringArrayListExtra("arg_type_cache_names", fromCacheTypeNames)
            startActivityForResult(intent, FILTER_SHIFT)
        }

        // Drops the filter and reloads the currently displayed month without it.
        tvTextResetAll.setOnClickListener {
            resetFilter()
            val firstDayOfNewMonth = compactcalendar_view.firstDayOfCurrentMonth
            refreshWorkShift(firstDayOfNewMonth)
            tvTextResetAll.visibility = View.GONE
        }
    }

    /**
     * Wraps the base context so resources resolve in the language chosen through AppInfo.
     */
    override fun attachBaseContext(newBase: Context) =
        super.attachBaseContext(AppInfo.getBaseContextLanguage(newBase))

    /**
     * Returned ids are mapped to shift_code through listShiftCode, and ids with no match are
     * skipped, which happens when shift codes have not loaded yet. Example: ["7"] with a shift
     * whose shift_id is 7 and shift_code X gives selectedShiftCode [X]. With null data the
     * previous filter is kept, but the list is still refreshed.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == FILTER_SHIFT && resultCode == RESULT_OK) {
            if (data != null) {
                isFiltered = data.getBooleanExtra("arg_is_filter", false)
                fromCacheTypeNames = data.getStringArrayListExtra("arg_type_cache_names") ?: ArrayList()
                selectedShiftCode.clear()
                if (fromCacheTypeNames.isNotEmpty()) {
                    fromCacheTypeNames.forEach {
                        val shift = listShiftCode.firstOrNull { listShift ->
                            listShift.shift_id.toString() == it
                        }
                        if (shift != null) {
                            selectedShiftCode.add(shift.shift_code)
                        }
                    }
                }
            }
            showResetFilter()
            val firstDayOfNewMonth = compactcalendar_view.firstDayOfCurrentMonth
            refreshWorkShift(firstDayOfNewMonth)
        }
    }

    /**
     * The adapter must exist before refreshWorkShift, because dataProcessing feeds it. The
     * shift-code request runs alongside the first list load.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStatusBar()
        setContentView(R.layout.activity_work_shift)
        initButtons()
        initCalendar()
        initRecyclerView()
        val firstDayOfNewMonth = compactcalendar_view.firstDayOfCurrentMonth
        refreshWorkShift(firstDayOfNewMonth)
        getShiftCode()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels every request still in flight
        disposables.dispose()
    }
    /**
     * Builds an unpadded year-month-day string, for example month index 0 and day 5 give
     * "<year>-1-5". The string is only used for equality checks between two dates.
     */
    fun getCalDate(d : Date):String{
       return (d.year+1900).toString()+"-"+(d.month+1).toString()+"-"+d.date.toString()
    }

}
