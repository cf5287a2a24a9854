/*
 * Shows a month calendar and a matching event list for the current customer, fetched per month
 * from the Golang API. onCreate sets up the views, sets theYear and theMonth, then calls
 * getCalendarData. A successful response fills listDataCalendar, and initCalendarEvents and
 * setMonthEvent turn it into calendar indicators and list rows. Both are filtered by the shared
 * category field. Scrolling the month, or picking a category chip, runs the same path again. Only
 * scrolling the month fetches new data; a category pick re-filters the data already loaded.
 */
package com.solroren.lm.wmsmobile.ui.calendar

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.api.ApiClientGolang
import com.solroren.lm.wmsmobile.data.model.HorizontalItem
import com.solroren.lm.wmsmobile.data.model_payload.CalendarGolangPayload
import com.solroren.lm.wmsmobile.data.model_response.CalendarGolangResponse
import com.solroren.lm.wmsmobile.data.model_response.DataCalendar
import com.solroren.lm.wmsmobile.data.model_response.DataCalendarGolang
import com.solroren.lm.wmsmobile.ui.adapter.HorizontalListAdapter
import com.solroren.lm.wmsmobile.utilities.AppInfo
import com.solroren.lm.wmsmobile.utilities.PrefsHelperB
import com.github.sundeepk.compactcalendarview.CompactCalendarView
import com.github.sundeepk.compactcalendarview.domain.Event
import com.google.android.material.snackbar.Snackbar
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_calendar.*
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class CalendarActivity : AppCompatActivity() {
    /**
     * Holds the subscription of the latest calendar request; it is checked with isInitialized
     * before dispose because it stays unset until the first request subscribes.
     */
    private lateinit var disposable: Disposable
    private var calendarAdapter: CalendarAdapter? = null
    private var dialogAvi: androidx.appcompat.app.AlertDialog? = null

    /**
     * Rows shown in rv_events; the adapter is built on this list, so it is cleared and refilled in
     * place, never replaced.
     */
    private var listDates = ArrayList<DataCalendar>()
    /**
     * Raw events of the month last loaded; a failed request leaves the previous contents here.
     */
    private var listDataCalendar = ArrayList<DataCalendarGolang>()

    private var theDate: Date? = null
    /**
     * theYear (four digits) and theMonth (two digits) are sent in the request payload, and theYear
     * also overwrites the year of every parsed event date.
     */
    private var theYear = ""
    private var theMonth = ""
    /**
     * Active filter: 0 to 3 keep only events whose EventType equals it, while 4 keeps every event;
     * it starts at 0, so the first category chip is selected.
     */
    private var category = 0
    private var categoryAdapter = HorizontalListAdapter(this@CalendarActivity)
    private var categoryList = ArrayList<HorizontalItem>()
    private var eventLayout = LinearLayoutManager(this@CalendarActivity, RecyclerView.VERTICAL, false)

    /**
     * Localized "month year" label, built by setMonthYear and read by getNoEventString.
     */
    private var theMonthYearCalendar = ""

    /**
     * Runs only when both a token and a customer id are stored; otherwise nothing happens and the
     * previous view state stays.
     */
    private fun getCalendarData() {
        val theTokenModel = PrefsHelperB.getToken()
        if (theTokenModel != null) {
            val cusId = PrefsHelperB.getCusId()
            if (cusId != null) {
                showProgress()
                // An empty customer id is sent as 0; a non-numeric id makes toInt throw before any
                // request starts.
                val calendarPayload = CalendarGolangPayload(theTokenModel,
                    if (cusId == "") 0 else cusId.toInt(),theYear, theMonth,
                    listOf("CALENDAR","BIRTHDAY","LEAVE"))
                ApiClientGolang().getApiServiceGolang().getCalendar(calendarPayload)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(object : io.reactivex.Observer<CalendarGolangResponse> {
                        override fun onComplete() {
                        }

                        // Disposing the previous subscription drops a request still in flight, so
                        // quick month scrolls cannot let an older response overwrite a newer
                        // month.
                        override fun onSubscribe(d: Disposable) {
                            if (this@CalendarActivity::disposable.isInitialized) disposable.dispose()
                            disposable = d
                        }

                        override fun onNext(value: CalendarGolangResponse) {
                            // Only response_code 200 replaces the stored events; the list is
                            // cleared even when data is empty, which then shows the no-events
                            // state.
                            if (value.response_code == 200){
                                listDataCalendar.clear()
                                if (value.data.isNotEmpty()){
                                    for (data in value.data){
                                        listDataCalendar.add(data)
                                    }
                                }
                                initCalendarEvents()
                            } else {
                                // On an API-level failure the old listDataCalendar is left alone
                                // and only the list view is refreshed, so the previous month's
                                // rows can remain visible.
                                Snackbar.make(findViewById(R.id.rootWorkShift), value.message, Snackbar.LENGTH_LONG)
                                    .show()
                                setMonthEvent()
                            }
                        }

                        override fun onError(e: Throwable) {
                            Snackbar.make(findViewById(R.id.rootWorkShift), e.message.toString(), Snackbar.LENGTH_LONG)
                                .show()
                            setMonthEvent()
                        }

                    })
            }
        }
    }

    /**
     * Maps chip labels to the ids used for EventType filtering; note that "Birthday" is 2 and
     * "Leave" is 3, so the chip order differs from the id order, and any unknown label becomes 4
     * (show all).
     */
    private fun getCategoryId(item: String): Int {
        val categoryId = when(item){
            "Public Holiday" -> 0
            "Public Leave" -> 1
            "Leave" -> 3
            "Birthday" -> 2
            else -> 4
        }
        return categoryId
    }

    /**
     * Builds the empty-state text for a category id using the label from setMonthYear, e.g. id 2
     * gives "No Birthday Event on " followed by that label; any id outside 0 to 3 uses the
     * no_event string resource.
     */
    private fun getNoEventString(value: Int): String {
        return when(value) {
            0 -> "No Public Holiday on $theMonthYearCalendar"
            1 -> "No Public Leave on $theMonthYearCalendar"
            2 -> "No Birthday Event on $theMonthYearCalendar"
            3 -> "No Leave Event on $theMonthYearCalendar"
            else -> "${getString(R.string.no_event)} on $theMonthYearCalendar"
        }
    }

    private fun initButtons() {
        back_calendar.setOnClickListener {
            finish()
        }
    }

    /**
     * Installs the context returned by AppInfo.getBaseContextLanguage as the base, so resources
     * and getString resolve through it.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(AppInfo.getBaseContextLanguage(newBase))
    }

    @SuppressLint("SimpleDateFormat")
    private fun initCalendar(){
        // Seeds theYear and theMonth from the device clock, so the first request asks for the
        // current month.
        val calendar = Calendar.getInstance()

        theYear = SimpleDateFormat("yyyy").format(calendar.time)
        theMonth = SimpleDateFormat("MM").format(calendar.time)

        compactcalendar_view.shouldDrawIndicatorsBelowSelectedDays(true)
        compactcalendar_view.setEventIndicatorStyle(CompactCalendarView.FILL_LARGE_INDICATOR)
        // The calendar view uses the default time zone and the app language from AppInfo for its
        // day and month names.
        compactcalendar_view.setLocale(TimeZone.getDefault(), Locale(AppInfo.getLanguage(this)))
        compactcalendar_view.setUseThreeLetterAbbreviation(true)

        setMonthYear()
        setCalendarListener()
    }

    @SuppressLint("SimpleDateFormat")
    private fun initCalendarEvents(){
        // The 'Z' is a literal in this pattern, so the time is read in the device time zone.
        val formatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'")
        // Clears every indicator before adding the filtered set, so a category change or a new
        // month never leaves stale dots.
        compactcalendar_view.removeAllEvents()
        if (listDataCalendar.isNotEmpty()){
            for (data in listDataCalendar) {
                // events are shown on the displayed year, whatever year they were stored with
                val date = formatter.parse(data.EventDate.replaceRange(0,4, theYear))
                // Colour by EventType: 0 red, 1 pink, 2 green, anything else yellow; setMonthEvent
                // uses the same mapping for the list rows.
                val color = when (data.EventType) {
                    0 -> this.resources.getColor(R.color.red_status)
                    1 -> this.resources.getColor(R.color.pink_btn_2)
                    2 -> this.resources.getColor(R.color.green_3)
                    else -> this.resources.getColor(R.color.yellow_stroke)
                }
                // The DataCalendarGolang record is attached as the event's data, and setTodayEvent
                // reads it back with toString.
                val theCalendar = Event(color,date.time,data)
                if (category==4) {
                    compactcalendar_view.addEvent(theCalendar)
                } else {
                    if (data.EventType == category) {
                        compactcalendar_view.addEvent(theCalendar)
                    }
                }
            }
        }
        // Stores the first day of the loaded month, e.g. theYear "2030" and theMonth "07" parse to
        // day one of that month.
        theDate = SimpleDateFormat("yyyy-MM-dd").parse("$theYear-$theMonth-01")
        // Rebuilds the list rows from the same data with the same filter, so the calendar and the
        // list stay in step.
        setMonthEvent()
    }

    private fun initRVCategory(){
        val tempCategoryList = listOf("Public Holiday", "Public Leave", "Birthday", "Leave")
        categoryList.clear()
        for (x in tempCategoryList) {
            val id = getCategoryId(x)
            // The chip id is the category id as a string, and the chip matching the current
            // category starts selected.
            categoryList.add(HorizontalItem("$id", x,id==category))
        }
        rv_category.layoutManager= LinearLayoutManager(this,LinearLayoutManager.HORIZONTAL,false)
        rv_category.adapter = categoryAdapter
        categoryAdapter.setList(categoryList)
        categoryAdapter.setOnItemClickListener(object : HorizontalListAdapter.OnItemClickListener{
            override fun onClickItem(view: View, item: HorizontalItem, position: Int) {
                // Turns the chip id back into a number and marks exactly one chip as selected,
                // then re-filters listDataCalendar without a new request.
                category = item.id.toInt()
                for (unselect in categoryList){
                    unselect.isSelected = unselect.id.toInt() == category
                }
                categoryAdapter.notifyDataSetChanged()
                initCalendarEvents()
            }
        })
    }

    private fun initRecyclerView() {
        rv_events.layoutManager = eventLayout
        // The adapter is built on listDates; setMonthEvent needs it to exist, because it calls
        // calendarAdapter with !!.
        calendarAdapter = CalendarAdapter(listDates)
        calendarAdapter?.setOnItemClickListener(object :
            CalendarAdapter.OnItemClickListener {
            override fun onClickItem(view: View, item: DataCalendar, position: Int) {

            }
        })
        rv_events.adapter = calendarAdapter
        calendarAdapter?.notifyDataSetChanged()

        rv_events.addOnScrollListener(object: RecyclerView.OnScrollListener(){
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // Direction 1 means downward, so the "more" arrow hides once the list reaches its
                // bottom; setMonthEvent shows it again when rows are loaded.
                if (!recyclerView.canScrollVertically(1)) {
                    arrowMore.visibility = View.GONE
                }
            }
        })
    }

    @SuppressLint("SimpleDateFormat")
    private fun setCalendarListener(){
        left_calendar.setOnClickListener { compactcalendar_view.scrollLeft() }
        right_calendar.setOnClickListener { compactcalendar_view.scrollRight() }
        compactcalendar_view.setListener(object : CompactCalendarView.CompactCalendarViewListener{
            override fun onDayClick(dateClicked: Date) {

                // getCalDate has no zero padding, so both sides of the comparison must come from
                // getCalDate; month 3 day 5 gives "Y-3-5", never "Y-03-05".
                val newDate = getCalDate(dateClicked)

                // The selected-day highlight is coloured only when the tapped day is today; any
                // other day gets a transparent background.
                if (newDate == getCalDate(Date())){
                    compactcalendar_view.setCurrentSelectedDayBackgroundColor(resources.getColor(R.color.colorPrimaryDark))
                } else {
                    compactcalendar_view.setCurrentSelectedDayBackgroundColor(resources.getColor(R.color.transparent))
                }

                val sizelistDates = listDates.size
                for (i in 0 until sizelistDates) {
                    // Parsing with "yyyy-MM-dd" reads only the date prefix of event_date, so a
                    // trailing time part is ignored.
                    val calendarEvent = getCalDate(SimpleDateFormat("yyyy-MM-dd")
                        .parse(listDates[i].event_date)!!)
                    // compare without the year part
                    if (newDate.replaceRange(0,4,"") == calendarEvent.replaceRange(0,4,"")){
                        val position = i
                        // Scrolls the first matching row to the top of the list; break keeps later
                        // rows of the same day from overriding it.
                        eventLayout.scrollToPositionWithOffset(position, 0)
                        break
                    }
                }
            }

            override fun onMonthScroll(firstDayOfNewMonth: Date?) {
                // setMonthYear reads the calendar view's current month, which already shows the
                // new month here, so the label updates before the fetch.
                setMonthYear()
                val calendar = Calendar.getInstance()

                calendar.time = firstDayOfNewMonth

                // theYear and theMonth must be updated before getCalendarData, because the payload
                // is built from them.
                theYear = SimpleDateFormat("yyyy").format(calendar.time)
                theMonth = SimpleDateFormat("MM").format(calendar.time)

                getCalendarData()
            }
        })
    }

    @SuppressLint("SimpleDateFormat")
    private fun setMonthEvent() {
        // When no events are loaded, listDates is left as is but rv_events is hidden and the
        // no-events text is shown.
        if (listDataCalendar.isNotEmpty()) {
            listDates.clear()
            for (data in listDataCalendar) {
                // A record that throws while being converted is skipped, and the rest of the list
                // is still built.
                try {
                    val color = when (data.EventType) {
                        0 -> this.resources.getColor(R.color.red_status)
                        1 -> this.resources.getColor(R.color.pink_btn_2)
                        2 -> this.resources.getColor(R.color.green_3)
                        else -> this.resources.getColor(R.color.yellow_stroke)
                    }
                    val theCalendar = DataCalendar(data.EventDate, data.EventName,data.EventLeaveName,  data.EventType, color)
                    if (category==4) {
                        listDates.add(theCalendar)
                    } else {
                        if (theCalendar.event_type == category) {
                            listDates.add(theCalendar)
                        }
                    }
                } catch (e: Exception){

                }
            }
            // Requires initRecyclerView to have run first, as calendarAdapter is dereferenced with
            // !!.
            calendarAdapter!!.notifyDataSetChanged()
            rv_events.visibility = View.VISIBLE
            load_events.visibility = View.GONE
            if (listDates.isNotEmpty()) {
                arrowMore.visibility = View.VISIBLE
                no_events.visibility = View.GONE
                // Shows the first row after a refill; rows left empty because the filter removed
                // everything show the no-events text instead.
                rv_events.scrollToPosition(0)
            } else {
                no_events.visibility = View.VISIBLE
            }
        } else {
            rv_events.visibility = View.GONE
            load_events.visibility = View.GONE
            no_events.visibility = View.VISIBLE
        }
    }

    @SuppressLint("SetTextI18n", "SimpleDateFormat")
    private fun setMonthYear(){
        // firstDayOfCurrentMonth is a java.util.Date, so month is zero-based and year counts from
        // 1900; the first month of 2030 becomes "01 1 2030".
        val cal = compactcalendar_view.firstDayOfCurrentMonth
        val monthyear = "01 ${cal.month + 1} ${cal.year + 1900}"
        val monthyearMillis = SimpleDateFormat("dd M yyyy", Locale(AppInfo.getLanguage(this))).parse(monthyear).time
        // Parsing and formatting in the app language turns the numeric string into a full month
        // name plus year for the header.
        val monthYearCalendar = SimpleDateFormat("MMMM yyyy", Locale(AppInfo.getLanguage(this))).format(Date(monthyearMillis))
        month_year_calendar.text = monthYearCalendar
        theMonthYearCalendar = monthYearCalendar
    }

    /**
     * Function to make status bar transparent
     */
    private fun setStatusBar() {
        // API 19 and 20 get the translucent-status flag; from API 19 content is laid out behind
        // the status bar; from API 21 the flag is cleared and the bar colour is set directly.
        val apiLevel = Build.VERSION.SDK_INT
        if (apiLevel in 19..20) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        }
        if (apiLevel >= Build.VERSION_CODES.KITKAT) {
            window.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        }
        if (apiLevel >= Build.VERSION_CODES.LOLLIPOP) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            window.statusBarColor = Color.TRANSPARENT
        }
    }

    @SuppressLint("SimpleDateFormat")
    private fun setTodayEvent(dateClicked: Date) {
        // Turns the calendar events of one day into list rows, each with type 0 and the event's
        // own colour, and leaves the list unchanged when that day has none.
        val events = compactcalendar_view.getEvents(dateClicked)
        if (events.isNotEmpty()) {
            listDates.clear()
            for (data in events) {
                val name = data.data.toString()
                val eventDate = SimpleDateFormat("yyyy-MM-dd").format(Date(data.timeInMillis))
                val calendar = DataCalendar(eventDate, name, "", 0,data.color)
                listDates.add(calendar)
            }
            calendarAdapter!!.notifyDataSetChanged()
            no_events.visibility = View.GONE
            rv_events.visibility = View.VISIBLE
        }
    }

    /**
     * Shows the loading view and hides the list and empty state; setMonthEvent later hides the
     * loading view again.
     */
    private fun showProgress(){
        load_events.visibility = View.VISIBLE
        no_events.visibility = View.GONE
        rv_events.visibility = View.GONE
    }

    /**
     * Builds a "year-month-day" key from the deprecated Date getters, adding 1900 to the year and
     * 1 to the month.
     */
    fun getCalDate(d: Date): String {
        return "${(d.year + 1900)}-${(d.month + 1)}-${d.date}"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Called before setContentView so the window flags apply before the layout is attached.
        setStatusBar()
        setContentView(R.layout.activity_calendar)

        // Order matters: the adapters must exist before any response arrives, and initCalendar
        // must set theYear and theMonth before getCalendarData builds its payload.
        initButtons()
        initRVCategory()
        initRecyclerView()
        initCalendar()

        getCalendarData()
    }

    override fun onDestroy() {
        // Disposing stops a pending response from touching views after the activity is gone.
        if (::disposable.isInitialized) disposable.dispose()
        super.onDestroy()
    }
}
