/*
 * Shows a filter screen for a team attendance list and returns the chosen filters to the activity
 * that opened it. The launching intent supplies three lists (types, employees, sites) and any
 * earlier choices, and onCreate loads them into checkbox adapters. Checkbox listeners add or
 * remove names in the matching cache lists. Two toggle buttons, a calendar bottom sheet and three
 * search fields add to the selection. Apply or Reset then packs everything into a RESULT_OK intent
 * and finishes. onCreate must load the extras before showItem runs and before the search watchers
 * are attached, since both read the loaded state.
 */
package com.solroren.lm.wmsmobile.ui.team

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.CalendarView
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.ui.leave.list.LeaveTypeAdapter
import com.solroren.lm.wmsmobile.utilities.AppInfo
import com.google.android.material.bottomsheet.BottomSheetDialog
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class TeamAttendanceFilterActivity : AppCompatActivity() {
    /**
     * The toAdapter lists hold the entries each list shows and the toCache lists hold the names
     * currently checked; onCreate replaces all of them with the intent's lists, or with empty
     * lists when an extra is absent.
     */
    private var toAdapterTypeNames = ArrayList<String>()
    private var toAdapterTypeIds = ArrayList<String>()
    private var toCacheTypeNames = ArrayList<String>()
    private var adapterLeaveType : LeaveTypeAdapter? = null
    private var toAdapterEmpNames = ArrayList<String>()
    private var toAdapterEmpIds = ArrayList<String>()
    private var toCacheEmpNames = ArrayList<String>()
    private var adapterEmpType : LeaveTypeAdapter? = null
    private var toAdapterSiteNames = ArrayList<String>()
    private var toAdapterSiteIds = ArrayList<String>()
    private var toCacheSiteNames = ArrayList<String>()
    private var adapterSiteType : LeaveTypeAdapter? = null
    /**
     * Only meaningful in the result: it is read from the intent in showItem but recomputed from
     * the current selection on every Apply.
     */
    private var isFiltered = false
    private lateinit var bottomSheetDialog: BottomSheetDialog
    /**
     * Empty means no attendance type is chosen; setTypeButton sets it to "LATE" or "NO RECORD" and
     * toggles it back to empty.
     */
    private var toCacheAtdType = ""
    /**
     * Empty means no date; otherwise a zero-padded yyyy-MM-dd string, either built by the calendar
     * listener or carried in from the intent.
     */
    private var dateFilter = ""

    /**
     * Registers the Apply handler, which reports the current selection, including the raw search
     * text, back to the caller.
     */
    private fun applyClickListener() {
        findViewById<Button>(R.id.btnApply).setOnClickListener {

            // isFiltered is set here from the current selection. If every filter is empty, it
            // becomes false.
            if (toCacheTypeNames.isEmpty() && toCacheEmpNames.isEmpty() &&
                toCacheSiteNames.isEmpty() && toCacheAtdType == "" && dateFilter == ""){ isFiltered = false }
            else isFiltered=true

            // The flag ignores the three search texts, so typing in a search field without
            // checking anything still reports arg_is_filter as false.
            val intent = Intent()
            intent.putExtra("arg_is_filter", isFiltered)
            intent.putExtra("arg_date_start", dateFilter)
            intent.putExtra("arg_text_search_1",findViewById<EditText>(R.id.etDepartmentFilter).text.toString().trim())
            intent.putExtra("arg_text_search_2",findViewById<EditText>(R.id.etEmployeeFilter).text.toString().trim())
            intent.putExtra("arg_text_search_3",findViewById<EditText>(R.id.etSiteFilter).text.toString().trim())
            intent.putExtra("arg_type_cache_names", toCacheTypeNames)
            intent.putStringArrayListExtra("arg_type_cache_names_mem", toCacheEmpNames)
            intent.putExtra("arg_atd_type", toCacheAtdType)
            intent.putStringArrayListExtra("arg_site_cache_name", toCacheSiteNames)
            setResult(Activity.RESULT_OK, intent)
            finish()
        }
    }

    /**
     * Registers the Reset handler, which returns an empty filter instead of the current one.
     */
    private fun resetClickListener() {
        findViewById<Button>(R.id.btnReset).setOnClickListener {
            toCacheTypeNames.clear()
            toCacheEmpNames.clear()
            toCacheSiteNames.clear()
            // Uses the same keys as Apply, with empty strings and emptied lists, so the caller
            // reads one result shape; the date and attendance type fields are not cleared here,
            // only reported as empty.
            val intent = Intent()
            intent.putExtra("arg_is_filter", false)
            intent.putExtra("arg_date_start","")
            intent.putExtra("arg_text_search_1","")
            intent.putExtra("arg_text_search_2","")
            intent.putExtra("arg_text_search_3","")
            intent.putStringArrayListExtra("arg_type_cache_names", toCacheTypeNames)
            intent.putStringArrayListExtra("arg_type_cache_names_mem", toCacheEmpNames)
            intent.putStringArrayListExtra("arg_site_cache_name", toCacheSiteNames)
            intent.putExtra("arg_atd_type", "")
            setResult(Activity.RESULT_OK, intent)
            finish()
        }
    }

    /**
     * Receives check events from the type list adapter; the name-based callbacks do nothing for
     * this screen.
     */
    private val checkboxListener: LeaveTypeAdapter.LeaveTypeItemListener = object :
        LeaveTypeAdapter.LeaveTypeItemListener {
        override fun onCheckedBox(leaveType: String) {
            // The field is read at call time, so this mutates the list that onCreate loaded from
            // the intent and handed to the adapter; add appends without checking for an existing
            // entry and remove drops only the first match.
            toCacheTypeNames.add(leaveType)
        }
        override fun onUncheckedBox(leaveType: String) {
            toCacheTypeNames.remove(leaveType)
        }

        override fun onCheckedBoxName(apprName: String) {

        }
        override fun onUncheckedBoxName(apprName: String) {

        }
    }

    /**
     * Same pattern as checkboxListener, applied to the employee cache list.
     */
    private val checkboxEmpListener: LeaveTypeAdapter.LeaveTypeItemListener = object :
        LeaveTypeAdapter.LeaveTypeItemListener {
        override fun onCheckedBox(leaveType: String) {
            toCacheEmpNames.add(leaveType)
        }
        override fun onUncheckedBox(leaveType: String) {
            toCacheEmpNames.remove(leaveType)
        }

        override fun onCheckedBoxName(apprName: String) {

        }
        override fun onUncheckedBoxName(apprName: String) {

        }
    }

    /**
     * Same pattern as checkboxListener, applied to the site cache list.
     */
    private val checkboxSiteListener: LeaveTypeAdapter.LeaveTypeItemListener = object :
        LeaveTypeAdapter.LeaveTypeItemListener {
        override fun onCheckedBox(leaveType: String) {
            toCacheSiteNames.add(leaveType)
        }
        override fun onUncheckedBox(leaveType: String) {
            toCacheSiteNames.remove(leaveType)
        }

        override fun onCheckedBoxName(apprName: String) {

        }
        override fun onUncheckedBoxName(apprName: String) {

        }
    }

    /**
     * Lets the layout draw under the status bar: on API 19–20 the status bar is made translucent,
     * and from API 21 that flag is removed and the bar is colored transparent instead.
     */
    private fun setStatusBar() {
        val currentAPIVersion = Build.VERSION.SDK_INT
        if (currentAPIVersion in 19..20)
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        if (currentAPIVersion >= 19)
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        if (currentAPIVersion >= 21) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            window.statusBarColor = Color.TRANSPARENT
        }
    }

    /**
     * Works as a radio-style toggle between the two type buttons: both are first reset to the
     * unselected style, then the tapped one is selected unless its type was already chosen.
     * Example: with "LATE" chosen, tapping Late clears the choice and leaves both unselected,
     * while tapping No Record switches the choice to "NO RECORD".
     */
    private fun setTypeButton(type: String, tv: TextView) {
        findViewById<TextView>(R.id.etTypeLate).setBackgroundResource(R.drawable.cornerfull_blue_secondary_40dp)
        findViewById<TextView>(R.id.etTypeLate).setTextColor(resources.getColor(R.color.mainSolroren))
        findViewById<TextView>(R.id.etTypeNoRecord).setBackgroundResource(R.drawable.cornerfull_blue_secondary_40dp)
        findViewById<TextView>(R.id.etTypeNoRecord).setTextColor(resources.getColor(R.color.mainSolroren))

        if (toCacheAtdType != type) {
            toCacheAtdType = type
            tv.setBackgroundResource(R.drawable.cornerfull_blue)
            tv.setTextColor(
                resources.getColor(R.color.white))
        } else {
            toCacheAtdType = ""
            tv.setBackgroundResource(R.drawable.cornerfull_blue_secondary_40dp)
            tv.setTextColor(
                resources.getColor(R.color.mainSolroren))
        }
    }

    @SuppressLint("SimpleDateFormat")
    private fun showDateBottom(){
        // Builds a new bottom sheet on every tap and assigns it to the lateinit field before the
        // date listener below can use it to dismiss itself.
        val bsView = layoutInflater.inflate(R.layout.dialog_date_leave, null)
        bottomSheetDialog = BottomSheetDialog(bsView.context)
        bottomSheetDialog.setContentView(bsView)
        bottomSheetDialog.show()

        // Expects dateFilter in year-month-day form such as "2024-03-05". The three parts are read
        // by index and converted with toIntOrNull. An empty or unreadable part falls back to today.
        val yearSelected = dateFilter.split("-").getOrNull(0)?.toIntOrNull() ?: Calendar.getInstance()[Calendar.YEAR]
        val monthSelected = dateFilter.split("-").getOrNull(1)?.toIntOrNull() ?: (Calendar.getInstance()[Calendar.MONTH] + 1)
        val daySelected = dateFilter.split("-").getOrNull(2)?.toIntOrNull() ?: Calendar.getInstance()[Calendar.DAY_OF_MONTH]

        val selectedDate = Calendar.getInstance()
        selectedDate[Calendar.YEAR] = yearSelected
        // Calendar months are zero-based, so "2024-03-05" gives month 3 and sets month index 2.
        selectedDate[Calendar.MONTH] = monthSelected - 1
        selectedDate[Calendar.DAY_OF_MONTH] = daySelected

        val timeInMillis = selectedDate.timeInMillis
        // Opens the calendar on the stored date, or on today when no date is set.
        bsView.findViewById<CalendarView>(R.id.calendarLeave).setDate(timeInMillis, true, true)

        bsView.findViewById<CalendarView>(R.id.calendarLeave).setOnDateChangeListener { _, year, month, day ->
            val paddedMonth: String = if ((month + 1) < 10) "0${month + 1}" else "${month + 1}"
            val paddedDay: String = if (day < 10) "0$day" else "$day"
            dateFilter = "$year-$paddedMonth-$paddedDay"

            val dateFormat = SimpleDateFormat("yyyy-MM-dd")
            val outFormat = SimpleDateFormat("dd MMMM yyyy", Locale.getDefault())
            // Parses the stored string back into a date so it can be shown as "05 March 2024",
            // with the month name in the device's default locale.
            val netDate = dateFormat.parse(dateFilter)

            findViewById<TextView>(R.id.tvStartDate).text = outFormat.format(netDate!!)

            // Selecting a date closes the sheet straight away, so picking a new date means
            // reopening it.
            bottomSheetDialog.dismiss()
        }
    }
    
    @SuppressLint("SimpleDateFormat")
    private fun showItem() {
        val bundle = intent.extras
        if (bundle != null) {
            dateFilter = "${bundle.getString("arg_date_start")}"
            isFiltered = bundle.getBoolean("arg_is_filter")
            toCacheAtdType = "${bundle.getString("arg_atd_type")}"

            // The field is cleared before the call because setTypeButton deselects when the type
            // matches; clearing makes the call select the button and store the type again.
            if (toCacheAtdType == "LATE"){
                toCacheAtdType = ""
                setTypeButton("LATE", findViewById<TextView>(R.id.etTypeLate))
            } else if (toCacheAtdType == "NO RECORD"){
                toCacheAtdType = ""
                setTypeButton("NO RECORD", findViewById<TextView>(R.id.etTypeNoRecord))
            }
        }

        // Only a non-empty date is formatted into the date label; otherwise the layout's own text
        // stays.
        if (dateFilter != ""){
            val dateFormat = SimpleDateFormat("yyyy-MM-dd")
            val outFormat = SimpleDateFormat("dd MMMM yyyy", Locale.getDefault())
            val netDate = dateFormat.parse(dateFilter)

            findViewById<TextView>(R.id.tvStartDate).text = outFormat.format(netDate!!)
        }
    }
    
    /**
     * Passes the base context through AppInfo.getBaseContextLanguage before the activity uses it.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(AppInfo.getBaseContextLanguage(newBase))
    }

    /**
     * The order matters: adapters are built from the intent lists, showItem restores the toggles
     * and date, listeners are attached, and the saved search texts are set last.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStatusBar()

        setContentView(R.layout.activity_filter_team)

        //---------- Init Leave Type
        toCacheTypeNames.clear()
        toAdapterTypeNames = this@TeamAttendanceFilterActivity.intent.getStringArrayListExtra("arg_type_names") ?: ArrayList()
        toAdapterTypeIds =  this@TeamAttendanceFilterActivity.intent.getStringArrayListExtra("arg_type_ids") ?: ArrayList()
        // This list object is shared by the adapter, as its checked set, and by checkboxListener,
        // so checks and Apply all see the same entries.
        toCacheTypeNames =  this@TeamAttendanceFilterActivity.intent.getStringArrayListExtra("arg_type_cache_names") ?: ArrayList()
        findViewById<RecyclerView>(R.id.rvType).layoutManager = (LinearLayoutManager(this))
        adapterLeaveType = LeaveTypeAdapter(toAdapterTypeNames, toAdapterTypeNames, checkboxListener, toCacheTypeNames)
        findViewById<RecyclerView>(R.id.rvType).adapter = adapterLeaveType
        adapterLeaveType?.notifyDataSetChanged()

        //---------- Init Leave Member
        toCacheEmpNames.clear()
        toAdapterEmpNames = this@TeamAttendanceFilterActivity.intent.getStringArrayListExtra("arg_type_names_mem") ?: ArrayList()
        toAdapterEmpIds =  this@TeamAttendanceFilterActivity.intent.getStringArrayListExtra("arg_type_ids_mem") ?: ArrayList()
        toCacheEmpNames =  this@TeamAttendanceFilterActivity.intent.getStringArrayListExtra("arg_type_cache_names_mem") ?: ArrayList()
        findViewById<RecyclerView>(R.id.rvEmployee).layoutManager = (LinearLayoutManager(this))
        adapterEmpType = LeaveTypeAdapter(toAdapterEmpNames, toAdapterEmpIds, checkboxEmpListener, toCacheEmpNames)
        findViewById<RecyclerView>(R.id.rvEmployee).adapter = adapterEmpType
        adapterEmpType?.notifyDataSetChanged()

        //---------- Init Site Type
        toCacheSiteNames.clear()
        toAdapterSiteNames = this@TeamAttendanceFilterActivity.intent.getStringArrayListExtra("arg_site_name") ?: ArrayList()
        toAdapterSiteIds =  this@TeamAttendanceFilterActivity.intent.getStringArrayListExtra("arg_site_ids") ?: ArrayList()
        toCacheSiteNames =  this@TeamAttendanceFilterActivity.intent.getStringArrayListExtra("arg_site_cache_name") ?: ArrayList()
        findViewById<RecyclerView>(R.id.rvSites).layoutManager = (LinearLayoutManager(this))
        adapterSiteType = LeaveTypeAdapter(toAdapterSiteNames, toAdapterSiteIds, checkboxSiteListener, toCacheSiteNames)
        findViewById<RecyclerView>(R.id.rvSites).adapter = adapterSiteType
        adapterEmpType?.notifyDataSetChanged()

        //---------- Show Item
        showItem()

        //---------- Date Filter Date Picker
        findViewById<TextView>(R.id.tvStartDate).setOnClickListener { showDateBottom() }

        //---------- Close button
        findViewById<LinearLayout>(R.id.ivCloseWhite).setOnClickListener { finish() }

        //---------- Att Type Button
        resetClickListener()
        applyClickListener()
        
        val etTypeLate = findViewById<TextView>(R.id.etTypeLate)
        etTypeLate.setOnClickListener {
            setTypeButton("LATE", etTypeLate)
        }

        val etTypeNoRecord = findViewById<TextView>(R.id.etTypeNoRecord)
        etTypeNoRecord.setOnClickListener {
            setTypeButton("NO RECORD", etTypeNoRecord)
        }
        
        //---------- textwatcher for filter type
        val etDepartmentFilter = findViewById<EditText>(R.id.etDepartmentFilter)
        // Copies taken once at setup, so every keystroke passes the same full lists to getFilter
        // rather than an already filtered set.
        val typeFiltList = toAdapterTypeNames.toMutableList()
        val typeNames = toAdapterTypeNames.toMutableList()
        etDepartmentFilter.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                adapterLeaveType?.getFilter("$p0", typeFiltList, typeNames)
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}

            override fun afterTextChanged(p0: Editable?) {}

        })

        //---------- textwatcher for filter employee
        val etEmployeeFilter = findViewById<EditText>(R.id.etEmployeeFilter)
        // Snapshot of the employee names and ids taken once, so each keystroke filters against the
        // complete employee list.
        val empFiltList = toAdapterEmpNames.toMutableList()
        val empNames = toAdapterEmpIds.toMutableList()
        etEmployeeFilter.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                adapterEmpType?.getFilter("$p0", empFiltList, empNames)
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}

            override fun afterTextChanged(p0: Editable?) {}

        })

        //---------- textwatcher for filter site
        val etSiteFilter = findViewById<EditText>(R.id.etSiteFilter)
        // Snapshot of the site names and ids taken once, so each keystroke filters against the
        // complete site list.
        val siteFiltList = toAdapterSiteNames.toMutableList()
        val siteNames = toAdapterSiteIds.toMutableList()
        etSiteFilter.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                adapterSiteType?.getFilter("$p0", siteFiltList, siteNames)
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}

            override fun afterTextChanged(p0: Editable?) {}

        })

        //---------- show search text filter
        intent.getStringExtra("arg_text_search_1")?.let { etDepartmentFilter.setText(it) }
        intent.getStringExtra("arg_text_search_2")?.let { etEmployeeFilter.setText(it) }
        intent.getStringExtra("arg_text_search_3")?.let { etSiteFilter.setText(it) }
    }
}
