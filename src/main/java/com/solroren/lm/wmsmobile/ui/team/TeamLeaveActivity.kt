/*
 * Shows a team's leave entries for one calendar month, both as a list and as indicators on a month
 * calendar. A request for the month in theYear/theMonth returns calendar events. Only leave events
 * are turned into LeaveReport rows in leavesTemp, which then passes through three filter stages
 * (department names, account ids, leave type ids). The result is copied into leaves for the list
 * and drawn on the calendar. Opening the filter screen and scrolling the month both end in a new
 * request. The host TeamActivity can reset the filter or open the filter screen through public
 * methods, and it receives the filter state back.
 */
package com.solroren.lm.wmsmobile.ui.team

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.TranslateAnimation
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.api.ApiClientGolang
import com.solroren.lm.wmsmobile.data.model.LeaveReport
import com.solroren.lm.wmsmobile.data.model_payload.CalendarGolangPayload
import com.solroren.lm.wmsmobile.data.model_response.CalendarGolangResponse
import com.solroren.lm.wmsmobile.data.model_response.DataCalendar
import com.solroren.lm.wmsmobile.ui.BaseFragment
import com.solroren.lm.wmsmobile.ui.adapter.LeaveReportAdapter
import com.solroren.lm.wmsmobile.utilities.AppInfo
import com.solroren.lm.wmsmobile.utilities.PrefsHelper
import com.solroren.lm.wmsmobile.utilities.PrefsHelperB
import com.solroren.lm.wmsmobile.utilities.RecyclerItemClickListener
import com.github.sundeepk.compactcalendarview.CompactCalendarView
import com.github.sundeepk.compactcalendarview.domain.Event
import com.google.gson.Gson
import com.wang.avi.AVLoadingIndicatorView
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class TeamLeaveActivity : BaseFragment() {

    companion object {
        private val TAG = TeamLeaveActivity::class.java.simpleName

        /**
         * Request code passed to startActivityForResult when opening the filter screen;
         * onActivityResult acts only on results carrying this code.
         */
        private const val TEAM_FILTER_LEAVE = 12
    }

    private val prefs: PrefsHelper by lazy {
        PrefsHelper(activity!!)
    }

    private lateinit var mActivity: Activity
    private lateinit var rootView: View

    /**
     * Created in onCreateView around the leaves list, so it stays null until the view exists;
     * calls go through ?. for that reason.
     */
    private var adapter: LeaveReportAdapter? = null
    /**
     * The list handed to the adapter. It is only cleared and refilled, never reassigned, so the
     * adapter keeps seeing the same instance.
     */
    private var leaves: ArrayList<LeaveReport> = ArrayList()
    /**
     * Working list for one response: filled in onNext, then replaced by a new filtered list at
     * each filter stage before being copied into leaves.
     */
    private var leavesTemp: ArrayList<LeaveReport> = ArrayList()
    private val listResource = arrayListOf<String>()

    /**
     * Set from the filter screen's result, sent back to it on the next open, and passed to
     * TeamActivity.hideResetFilter.
     */
    private var isFiltered = false

    /**
     * Department option names and ids taken from the fragment arguments and passed unchanged to
     * the filter screen.
     */
    private var saveTypeNames: ArrayList<String> = ArrayList()
    private var saveTypeIds: ArrayList<String> = ArrayList()
    /**
     * Selected department names from the filter screen; an empty list means no department
     * filtering.
     */
    private var fromCacheTypeNames: ArrayList<String> = ArrayList()

    /**
     * Leave type options from the arguments, forwarded to the filter screen as they are.
     */
    private var saveLeaveNames: ArrayList<String> = ArrayList()
    private var saveLeaveIds: ArrayList<String> = ArrayList()
    /**
     * Selected leave types, matched against leaveTypeId.toString() in checkLeaveTypeCaches, so
     * entries must be id strings; empty means no filtering.
     */
    private var fromCacheLeaveNames: ArrayList<String> = ArrayList()

    /**
     * Employee options from the arguments, forwarded to the filter screen.
     */
    private var saveEmpNames: ArrayList<String> = ArrayList()
    private var saveEmpIds: ArrayList<String> = ArrayList()
    /**
     * Selected employees, matched against LeaveReport.account_id; empty means no filtering.
     */
    private var fromCacheEmployee: ArrayList<String> = ArrayList()

    /**
     * Null until a filter is applied or reset. While null, the filter screen gets getDateNow as
     * its start date.
     */
    private var firstDay: String? = null
    private var realLastDay: String? = null
    private var listDates: ArrayList<DataCalendar> = ArrayList()

    /**
     * First and last day of the current year as "yyyy-MM-dd", set once in setInitialDate.
     */
    private var getDateNow: String? = null
    private var getDateLast: String? = null
    private var getCurrentYear: String? = null

    /**
     * Search texts of the three filter sections, kept only to hand them back to the filter screen
     * when it reopens.
     */
    private var textTypeTemp = ""
    private var textDepartmentTemp = ""
    private var textEmployeeTemp = ""

    /**
     * Year and two-digit month (for example "03") sent in every calendar request; set by
     * initCalendar and by each month scroll.
     */
    private var theYear = ""
    private var theMonth = ""

    private var isDown = false
    private var isUp = false

    /**
     * Makes sure the automatic first request happens only once, on the first visible hint.
     */
    private var hasLoadedOnce = false

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Stored for use as the Context of the layout manager, the adapter and the filter intents.
        mActivity = context as Activity
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.activity_team_leave, container, false)
        // When arguments are present, all six lists must be in them: each read is forced with !!,
        // so a missing key throws.
        if (arguments != null) {
            saveTypeNames = arguments!!.getStringArrayList("arg_type_names")!!
            saveTypeIds = arguments!!.getStringArrayList("arg_type_ids")!!

            saveLeaveNames = arguments!!.getStringArrayList("arg_type_names_leave")!!
            saveLeaveIds = arguments!!.getStringArrayList("arg_type_ids_leave")!!

            saveEmpNames = arguments!!.getStringArrayList("arg_type_names_mem")!!
            saveEmpIds = arguments!!.getStringArrayList("arg_type_ids_mem")!!
        }
        rootView.findViewById<LinearLayout>(R.id.tvNoData).visibility = View.GONE
        val llm = LinearLayoutManager(mActivity, RecyclerView.VERTICAL, false)
        rootView.findViewById<RecyclerView>(R.id.rvTeamLeave).layoutManager = llm
        rootView.findViewById<RecyclerView>(R.id.rvTeamLeave).addOnItemTouchListener(
            RecyclerItemClickListener(mActivity, rootView.findViewById<RecyclerView>(R.id.rvTeamLeave), object :
                RecyclerItemClickListener.OnItemClickListener {
                override fun onItemLongClick(view: View?, position: Int) {

                }

                override fun onItemClick(view: View, position: Int) {

                }
            }))
        // No request is made here. The first load waits for setUserVisibleHint, a month scroll or
        // a filter change.
        adapter = LeaveReportAdapter(leaves, mActivity)
        rootView.findViewById<RecyclerView>(R.id.rvTeamLeave).adapter = adapter
        setInitialDate()
        return rootView
    }

    /**
     * Loads data the first time the page becomes visible to the user. If the hint arrives before
     * the fragment is visible, nothing is loaded on that call, and hasLoadedOnce stays false so a
     * later hint can still load.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)

        if (isVisibleToUser) {
            if (this.isVisible) {
                if (!hasLoadedOnce) {
                    hasLoadedOnce = true

                    // load your data here...
                    retrofitGetCalendar()
                }
            }
        }
    }

    /**
     * Wires the in-page filter button and the reset-all button. The filter button sends the same
     * extras as goToFilterLeave, so both paths must be changed together.
     */
    @SuppressLint("InflateParams")
    private fun initFilter() {
        rootView.findViewById<View>(R.id.inSortFilter).setOnClickListener {
            val intent = Intent(mActivity, TeamLeaveFilterActivity::class.java)
            if (firstDay == null) {
                intent.putExtra("arg_date_start", getDateNow)
            } else {
                intent.putExtra("arg_date_start", firstDay)
            }
            intent.putExtra("arg_is_filter", isFiltered)
            intent.putExtra("arg_type_names", saveTypeNames)
            intent.putExtra("arg_type_ids", saveTypeIds)
            intent.putStringArrayListExtra("arg_type_cache_names", fromCacheTypeNames)

            intent.putExtra("arg_type_names_leave", saveLeaveNames)
            intent.putExtra("arg_type_ids_leave", saveLeaveIds)
            intent.putStringArrayListExtra("arg_type_cache_names_leave", fromCacheLeaveNames)

            intent.putExtra("arg_type_names_mem", saveEmpNames)
            intent.putExtra("arg_type_ids_mem", saveEmpIds)
            intent.putStringArrayListExtra("arg_type_cache_names_mem", fromCacheEmployee)

            intent.putExtra("arg_text_search_1", textTypeTemp)
            intent.putExtra("arg_text_search_2", textDepartmentTemp)
            intent.putExtra("arg_text_search_3", textEmployeeTemp)
            startActivityForResult(intent, TEAM_FILTER_LEAVE)
        }
        rootView.findViewById<LinearLayout>(R.id.tvTextResetAll).setOnClickListener {
            resetFilter()
            // The reset button is hidden after resetFilter starts a new request.
            rootView.findViewById<LinearLayout>(R.id.tvTextResetAll).visibility = View.GONE
        }
    }

    /**
     * Builds the current year's bounds by formatting the strings "<year>-01-01" and "<year>-12-31"
     * through "yyyy-MM-dd". For a year Y, getDateNow becomes "Y-01-01" and getDateLast becomes
     * "Y-12-31".
     */
    @SuppressLint("SimpleDateFormat")
    private fun setInitialDate() {
        val cal = Calendar.getInstance()
        cal.getActualMinimum(Calendar.DAY_OF_MONTH)
        cal.getActualMaximum(Calendar.DAY_OF_MONTH)
        val month = cal.get(Calendar.MONTH) + 1
        var monthNow = month.toString()
        if (month < 10) {
            monthNow = "0$month"
        }

        val year = cal.get(Calendar.YEAR)
        val date = SimpleDateFormat("yyyy-MM-dd").parse("$year-01-01")
        getCurrentYear = cal.get(Calendar.YEAR).toString()


        val formatter = SimpleDateFormat("yyyy-MM-dd")
        val strToday = formatter.format(formatter.parse("$getCurrentYear-12-31"))
        getDateLast = strToday
        Log.d(TAG, "setInitialDate: Last $strToday")

        getDateNow = formatter.format(date)
        Log.d(TAG, "setInitialDate: First $getDateNow")
    }

    /**
     * Writes the calendar's shown month into the header as a full month name and year in the app's
     * language. Date.month is zero-based and Date.year counts from 1900. A month index of 2
     * therefore builds "01 3 <year>", which is parsed back and formatted as the third month's
     * name. Uses view!!, so the view must already exist.
     */
    @SuppressLint("SetTextI18n", "SimpleDateFormat")
    private fun setMonthYear() {
        val firstMonth: Date = rootView.findViewById<CompactCalendarView>(R.id.compactcalendar_view).firstDayOfCurrentMonth
        val otherFormat = SimpleDateFormat("dd M yyyy", Locale(AppInfo.getLanguage(context!!))).parse("01 ${firstMonth.month + 1} ${firstMonth.year + 1900}")
        val otherFormatterDate = SimpleDateFormat("MMMM yyyy", Locale(AppInfo.getLanguage(context!!))).format(otherFormat)
        view!!.findViewById<TextView>(R.id.month_year_calendar).text = otherFormatterDate
    }

    /**
     * Connects the arrow buttons to the calendar's scrolling and handles day taps and month
     * changes. Needs the created view because of view!!.
     */
    @SuppressLint("SimpleDateFormat")
    private fun setCalendarListener() {
        view!!.findViewById<LinearLayout>(R.id.left_calendar).setOnClickListener {
            rootView.findViewById<CompactCalendarView>(R.id.compactcalendar_view).scrollLeft()
        }
        view!!.findViewById<LinearLayout>(R.id.right_calendar).setOnClickListener {
            rootView.findViewById<CompactCalendarView>(R.id.compactcalendar_view).scrollRight()
        }

        rootView.findViewById<CompactCalendarView>(R.id.compactcalendar_view).setListener(object : CompactCalendarView.CompactCalendarViewListener {
            override fun onDayClick(dateClicked: Date) {
                val dayClicked = getCalDate(dateClicked)
                val dayNow = getCalDate(Date())
                // Today keeps a highlighted background when tapped; any other tapped day gets a
                // transparent one.
                if (dayClicked == dayNow) {
                    rootView.findViewById<CompactCalendarView>(R.id.compactcalendar_view).setCurrentSelectedDayBackgroundColor(resources.getColor(R.color.colorPrimaryDark))
                } else {
                    rootView.findViewById<CompactCalendarView>(R.id.compactcalendar_view).setCurrentSelectedDayBackgroundColor(resources.getColor(R.color.transparent))
                }
                // Scrolls the list to the first report whose start day equals the tapped day. Days
                // are compared as getCalDate strings, so the time of day is ignored. Every start
                // date must match the "yyyy-MM-dd'T'HH:mm:ss'Z'" pattern, or parse throws.
                val events = leaves.size
                for (i in 0 until events) {
                    val lastChecked = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).parse(leaves[i].leaveStartDate)
                    val timeStamp = getCalDate(lastChecked!!)
                    if (dayClicked == timeStamp) {
                        rootView.findViewById<RecyclerView>(R.id.rvTeamLeave).smoothScrollToPosition(i)
                        break
                    }
                }
            }

            // A month change updates the header, takes year and two-digit month from the new
            // month's first day (for example "2024" is not needed: "yyyy" and "MM" give a year and
            // "05"), and then requests that month.
            override fun onMonthScroll(firstDayOfNewMonth: Date?) {
                setMonthYear()
                val dateCalendar = Calendar.getInstance()
                dateCalendar.time = firstDayOfNewMonth
                theYear = SimpleDateFormat("yyyy").format(dateCalendar.time)
                theMonth = SimpleDateFormat("MM").format(dateCalendar.time)
                retrofitGetCalendar()
            }
        })
    }

    /**
     * Requests the leave events of theYear/theMonth and starts the filter chain on success.
     * Nothing happens when the token or the customer id is null, and the list is left as it was.
     */
    private fun retrofitGetCalendar() {
        val mPrefs = PrefsHelperB.getToken()
        if (mPrefs != null) {
            val cusId = PrefsHelperB.getCusId()
            if (cusId != null) {
                // Disposing the earlier subscription stops an older, slower response from adding
                // rows after the lists below are cleared.
                disposable?.dispose()
                // The list is emptied and shown empty while the request runs; tvNoData stays
                // hidden until checkIfEmpty decides.
                leaves.clear()
                leavesTemp.clear()
                adapter?.notifyDataSetChanged()
                rootView.findViewById<LinearLayout>(R.id.tvNoData).visibility = View.GONE
                showProgress()
                val payload = CalendarGolangPayload(
                    token = mPrefs,
                    cus_id = if (cusId == "") { 0 } else {
                        cusId.toInt()
                    },
                    year = theYear,
                    month = theMonth,
                    type = listOf("LEAVE")
                )
                ApiClientGolang().getApiServiceGolang().getCalendar(payload)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(object : Observer<CalendarGolangResponse> {
                        // On failure only the progress indicator is hidden and the message is
                        // shown; the list stays empty and tvNoData stays hidden.
                        override fun onError(e: Throwable) {
                            hideProgress()
                            showToast(e.message.toString())
                        }

                        override fun onSubscribe(d: Disposable) {
                            // Kept in the inherited disposable field so the next request and
                            // onDestroy can cancel it.
                            disposable = d
                        }

                        override fun onComplete() {

                        }

                        // Only response_code 200 is handled; any other code shows the response
                        // message and leaves the list empty.
                        override fun onNext(response: CalendarGolangResponse) {
                            hideProgress()
                            if (response.response_code == 200) {
                                val result = response.data
                                if (result.isNotEmpty()) {
                                    result.forEach {
                                        // Only events with EventType 3 become rows. Each row's
                                        // start and end are both EventDate, so every row covers
                                        // the single day of its event.
                                        if (it.EventType == 3) {
                                            val keep = it.LeaveResult
                                            val data = LeaveReport(
                                                name = keep.UName,
                                                department = keep.department_name,
                                                account_id = keep.account_id.toString(),
                                                leaveType = it.EventLeaveName,
                                                leaveTypeId = keep.LeaveTypeID,
                                                leaveDayType = keep.leave_day_type,
                                                duration = keep.leave_day,
                                                leaveStartDate = it.EventDate,
                                                leaveEndDate = it.EventDate,
                                                leaveSubmit = "",
                                                leaveDesc = "",
                                                leaveStatus = keep.leave_status,
                                                statusRemark = ""
                                            )
                                            Log.d(TAG, ": ${Gson().toJson(data)}")
                                            leavesTemp.add(data)
                                        }
                                    }
                                }
                                // Runs even when data was empty, so an empty month still ends in
                                // checkIfEmpty and shows tvNoData.
                                checkDeptCaches()
                            } else {
                                showToast(response.message)
                            }
                        }
                    })
            }
        }
    }

    /**
     * First filter stage: keeps a report only when its department equals one of the selected
     * department names. With selection ["A"] and reports in departments A, B and A, two reports
     * remain; an empty selection keeps all. A fresh list replaces leavesTemp, and the chain then
     * moves on to employees.
     */
    private fun checkDeptCaches() {
        val leavesType: ArrayList<LeaveReport> = ArrayList()
        if (fromCacheTypeNames.isNotEmpty()) {
            leavesTemp.asSequence()
                .forEach {
                    val fineId = fromCacheTypeNames.filter { nameCache -> nameCache == it.department }
                    if (fineId.isNotEmpty()) {
                        leavesType.add(it)
                    }
                }
        } else {
            leavesTemp.asSequence()
                .forEach {
                    leavesType.add(it)
                }
        }
        leavesTemp = leavesType
        checkEmployeeCaches()
    }

    /**
     * Second stage: same rule as the department stage, comparing account_id with the selected
     * employee strings; an empty selection keeps all.
     */
    private fun checkEmployeeCaches() {
        val leavesType: ArrayList<LeaveReport> = ArrayList()
        if (fromCacheEmployee.isNotEmpty()) {
            leavesTemp.asSequence()
                .forEach {
                    val fineId = fromCacheEmployee.filter { nameCache -> nameCache == it.account_id }
                    if (fineId.isNotEmpty()) {
                        leavesType.add(it)
                    }
                }
        } else {
            leavesTemp.asSequence()
                .forEach {
                    leavesType.add(it)
                }
        }
        leavesTemp = leavesType
        checkLeaveTypeCaches()
    }

    /**
     * Third stage: compares leaveTypeId as a string with the selected leave types, then hands over
     * to display with the calendar's shown month.
     */
    @SuppressLint("InflateParams", "NotifyDataSetChanged")
    private fun checkLeaveTypeCaches() {
        val leavesType: ArrayList<LeaveReport> = ArrayList()
        if (fromCacheLeaveNames.isNotEmpty()) {
            leavesTemp.asSequence()
                .forEach {
                    val fineId = fromCacheLeaveNames.filter { nameCache -> nameCache == it.leaveTypeId.toString() }
                    if (fineId.isNotEmpty()) {
                        leavesType.add(it)
                    }
                }
        } else {
            leavesTemp.asSequence()
                .forEach {
                    leavesType.add(it)
                }
        }
        leavesTemp = leavesType

        val currentMonth = rootView.findViewById<CompactCalendarView>(R.id.compactcalendar_view).getFirstDayOfCurrentMonth()
        checkMonthSelected(currentMonth)

    }

    /**
     * Copies the fully filtered rows into the adapter's list, refreshes the adapter, and then
     * updates visibility and calendar events.
     */
    @SuppressLint("InflateParams", "NotifyDataSetChanged", "SimpleDateFormat")
    private fun checkMonthSelected(date: Date) {
        leaves.clear()

        if (leavesTemp.isNotEmpty()) {
            leavesTemp.asSequence()
                .forEach {
                    leaves.add(it)
                }
        }
        adapter?.notifyDataSetChanged()
        checkIfEmpty()
    }

    /**
     * Builds an unpadded "year-month-day" key from the deprecated Date getters; the fifth of the
     * third month gives "<year>-3-5". It is only fit for equality checks, not for ordering.
     */
    fun getCalDate(d:Date):String {
        return "${d.year + 1900}-${d.month + 1}-${d.date}"
    }

    /**
     * Shows either the list or the no-data view, then redraws the calendar indicators from
     * leavesTemp, which holds the same rows as leaves at this point.
     */
    private fun checkIfEmpty() {
        if (leaves.isNotEmpty()) {
            rootView.findViewById<RecyclerView>(R.id.rvTeamLeave).visibility = View.VISIBLE
            rootView.findViewById<LinearLayout>(R.id.tvNoData).visibility = View.GONE
        } else {
            rootView.findViewById<LinearLayout>(R.id.tvNoData).visibility = View.VISIBLE
            rootView.findViewById<RecyclerView>(R.id.rvTeamLeave).visibility = View.GONE
        }
        initCalendarEvents(leavesTemp)
    }

    @SuppressLint("SimpleDateFormat")
    private fun initCalendarEvents(leaveToShow: ArrayList<LeaveReport>) {
        rootView.findViewById<CompactCalendarView>(R.id.compactcalendar_view).removeAllEvents()
        leaveToShow.asSequence()
            .forEach {
                val date = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'").parse(it.leaveStartDate)
                val color = activity?.resources?.getColor(R.color.yellow_stroke) ?: 0
                val ev = Event(color, date.time, it)
                rootView.findViewById<CompactCalendarView>(R.id.compactcalendar_view).addEvent(ev)
            }
    }

    /**
     * initCalendar must run here and not in onCreateView: setMonthYear and setCalendarListener
     * read the fragment's view, which exists only after onCreateView returns. This also sets
     * theYear/theMonth before any request.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initFilter()
        initCalendar()
    }

    /**
     * Assumes the host activity is a TeamActivity; any other host fails the cast. Passes on
     * whether a filter is active.
     */
    private fun showResetFilter() {
        (activity as TeamActivity).hideResetFilter(isFiltered)
    }

    /**
     * Applies the filter screen's result. When filtered, all three selection lists must be
     * present, or nothing is reloaded and TeamActivity is not told. When not filtered, all filters
     * are cleared and data is reloaded. showResetFilter runs for any OK result, even without data.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == TEAM_FILTER_LEAVE) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    isFiltered = data.getBooleanExtra("arg_is_filter", false)
                    textTypeTemp = data.getStringExtra("arg_text_search_1") ?: ""
                    textDepartmentTemp = data.getStringExtra("arg_text_search_2") ?: ""
                    textEmployeeTemp = data.getStringExtra("arg_text_search_3") ?: ""

                    if (isFiltered) {
                        val dateStart = data.getStringExtra("arg_date_start")
                        val arrayTypeCaches = data.getStringArrayListExtra("arg_type_cache_names")
                        val arrayTypeCachesLeave = data.getStringArrayListExtra("arg_type_cache_names_leave")
                        val arrayTypeCachesEmp = data.getStringArrayListExtra("arg_type_cache_names_mem")

                        if (arrayTypeCaches != null && arrayTypeCachesLeave != null && arrayTypeCachesEmp != null) {
                            reloadFilter(arrayTypeCaches, arrayTypeCachesLeave, arrayTypeCachesEmp)
                            (activity as TeamActivity).setIsFilter(1)
                        }
                    } else {
                        resetFilter()
                    }
                }
                showResetFilter()
            }
        }
    }

    /**
     * Stores the new selections and requests the month again; filtering happens only in the chain
     * that follows each response.
     */
    private fun reloadFilter(caches: ArrayList<String>, cachesLeave: ArrayList<String>, cachesEmp: ArrayList<String>) {
        firstDay = getDateNow
        realLastDay = getDateLast
        fromCacheTypeNames = caches
        fromCacheLeaveNames = cachesLeave
        fromCacheEmployee = cachesEmp
        retrofitGetCalendar()
    }

    /**
     * Clears every selection and search text and requests the month again, which shows all leave
     * events.
     */
    private fun resetFilter() {
        firstDay = getDateNow
        realLastDay = getDateLast
        fromCacheTypeNames = ArrayList()
        fromCacheLeaveNames = ArrayList()
        fromCacheEmployee = ArrayList()
        textTypeTemp = ""
        textDepartmentTemp = ""
        textEmployeeTemp = ""
        retrofitGetCalendar()
    }

    /**
     * Public entry that lets the host clear this page's filter.
     */
    fun resetFilterLeave() {
        resetFilter()
    }

    /**
     * Starts the request month at the current year and month, then sets the calendar's indicator
     * style, locale and three-letter day names before drawing the header and attaching listeners.
     */
    @SuppressLint("SimpleDateFormat")
    private fun initCalendar() {
        val dateCalendar = Calendar.getInstance()
        theYear = SimpleDateFormat("yyyy").format(dateCalendar.time)
        theMonth = SimpleDateFormat("MM").format(dateCalendar.time)

        rootView.findViewById<CompactCalendarView>(R.id.compactcalendar_view).shouldDrawIndicatorsBelowSelectedDays(true)
        rootView.findViewById<CompactCalendarView>(R.id.compactcalendar_view).setEventIndicatorStyle(CompactCalendarView.FILL_LARGE_INDICATOR)
        rootView.findViewById<CompactCalendarView>(R.id.compactcalendar_view).setLocale(TimeZone.getDefault(), Locale(AppInfo.getLanguage(context!!)))
        rootView.findViewById<CompactCalendarView>(R.id.compactcalendar_view).setUseThreeLetterAbbreviation(true)
        setMonthYear()
        setCalendarListener()
    }

    /**
     * The null check keeps the layout usable without a progress view.
     */
    override fun showProgress() {
        if (rootView.findViewById<AVLoadingIndicatorView>(R.id.progressBar) != null) {
            rootView.findViewById<AVLoadingIndicatorView>(R.id.progressBar).visibility = View.VISIBLE
        }
    }

    override fun hideProgress() {
        if (rootView.findViewById<AVLoadingIndicatorView>(R.id.progressBar) != null) {
            rootView.findViewById<AVLoadingIndicatorView>(R.id.progressBar).visibility = View.GONE
        }
    }

    /**
     * Cancels any running request so its callbacks do not touch the view after the fragment is
     * gone.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (disposable != null) {
            disposable!!.dispose()
        }
    }

    override fun dismissButtonDialog() {

    }

    /**
     * Public way for the host to open the filter screen with the current state. It must send the
     * same extras as the in-page filter button.
     */
    fun goToFilterLeave() {
        val intent = Intent(mActivity, TeamLeaveFilterActivity::class.java)
        if (firstDay == null) {
            intent.putExtra("arg_date_start", getDateNow)
        } else {
            intent.putExtra("arg_date_start", firstDay)
        }
        intent.putExtra("arg_is_filter", isFiltered)
        intent.putExtra("arg_type_names", saveTypeNames)
        intent.putExtra("arg_type_ids", saveTypeIds)
        intent.putStringArrayListExtra("arg_type_cache_names", fromCacheTypeNames)

        intent.putExtra("arg_type_names_leave", saveLeaveNames)
        intent.putExtra("arg_type_ids_leave", saveLeaveIds)
        intent.putStringArrayListExtra("arg_type_cache_names_leave", fromCacheLeaveNames)

        intent.putExtra("arg_type_names_mem", saveEmpNames)
        intent.putExtra("arg_type_ids_mem", saveEmpIds)
        intent.putStringArrayListExtra("arg_type_cache_names_mem", fromCacheEmployee)

        intent.putExtra("arg_text_search_1", textTypeTemp)
        intent.putExtra("arg_text_search_2", textDepartmentTemp)
        intent.putExtra("arg_text_search_3", textEmployeeTemp)
        startActivityForResult(intent, TEAM_FILTER_LEAVE)
    }

    /**
     * Moves the view down by its height plus 100 px over 300 ms; a 200 px view moves 300 px.
     * fillAfter keeps it drawn at the end position, and its visibility is not changed.
     */
    fun slideDown(view: View) {
        val heightValue = view.height.toFloat() + 100
        val animate = TranslateAnimation(
            0f,  // fromXDelta
            0f,  // toXDelta
            0f,  // fromYDelta
            heightValue
        )// toYDelta
        animate.duration = 300
        animate.fillAfter = true
        view.startAnimation(animate)
    }

    // slide the view from below itself to the current position
    fun slideUp(view: View) {
        // Made visible before animating, so a view hidden earlier can be seen sliding in from its
        // height plus 100 px below.
        view.visibility = View.VISIBLE
        val heightValue = view.height.toFloat() + 100
        val animate = TranslateAnimation(
            0f,  // fromXDelta
            0f,  // toXDelta
            heightValue,  // fromYDelta
            0f
        )                // toYDelta
        animate.duration = 300
        animate.fillAfter = true
        view.startAnimation(animate)
    }
}
