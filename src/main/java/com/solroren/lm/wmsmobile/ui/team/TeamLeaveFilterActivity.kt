/*
 * Lets the user pick leave types, departments and employees as filters for a team leave list, then
 * hands the picks back to the calling screen. onCreate reads three groups of extras (shown names,
 * ids and already checked names) and binds each group to its own LeaveTypeAdapter and
 * RecyclerView. Each group's checkbox listener adds or removes names in that group's cache list,
 * the same list object the adapter was given. The search fields narrow each list through the
 * adapter's getFilter. Apply or reset packs the caches, the date string and the search texts into
 * a result Intent with RESULT_OK and closes the screen.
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
import android.widget.CalendarView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.ui.leave.list.LeaveTypeAdapter
import com.solroren.lm.wmsmobile.utilities.AppInfo
import com.google.android.material.bottomsheet.BottomSheetDialog
import kotlinx.android.synthetic.main.activity_filter_team_leave.*
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class TeamLeaveFilterActivity : AppCompatActivity() {


    private var adapterLeaveType: LeaveTypeAdapter? = null
    private var adapterEmpType: LeaveTypeAdapter? = null
    private lateinit var bottomSheetDialog: BottomSheetDialog
    private var adapterDeptType: LeaveTypeAdapter? = null
    private var isFiltered = false
    /**
     * Each group keeps three lists: the names shown, their ids, and the cache of checked names.
     * The cache is passed into the adapter, changed by the listener and sent back on apply.
     */
    private var toAdapterDeptNames: ArrayList<String> = ArrayList()
    private var toAdapterDeptIds: ArrayList<String> = ArrayList()
    private var toCacheDeptNames: ArrayList<String> = ArrayList()

    private var toAdapterLeaveNames: ArrayList<String> = ArrayList()
    private var toAdapterLeaveIds: ArrayList<String> = ArrayList()
    private var toCacheLeaveNames: ArrayList<String> = ArrayList()

    private var toAdapterEmpNames: ArrayList<String> = ArrayList()
    private var toAdapterEmpIds: ArrayList<String> = ArrayList()
    private var toCacheEmpNames: ArrayList<String> = ArrayList()

    /**
     * Holds a date as yyyy-MM-dd text. It is read from the arg_date_start extra, changed by the
     * calendar sheet and returned as is on apply.
     */
    private var dateFilter = ""

    /**
     * Wraps the base context with the language context from AppInfo before the activity uses it,
     * so resources load in that language.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(AppInfo.getBaseContextLanguage(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Status bar flags are set before the layout is inflated.
        setStatusBar()
        setContentView(R.layout.activity_filter_team_leave)

        //LEAVE
        toCacheLeaveNames.clear()
        // A missing extra becomes an empty list, so a group with no data shows an empty list
        // instead of the adapter receiving null.
        var tmpLv = intent.getStringArrayListExtra("arg_type_names_leave"); if(tmpLv == null) tmpLv = ArrayList()
        toAdapterLeaveNames = tmpLv; tmpLv = intent.getStringArrayListExtra("arg_type_ids_leave"); if(tmpLv == null) tmpLv = ArrayList()
        toAdapterLeaveIds = tmpLv; tmpLv = intent.getStringArrayListExtra("arg_type_cache_names_leave"); if(tmpLv == null) tmpLv = ArrayList()
        toCacheLeaveNames = tmpLv
        rvTypeLeave.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        adapterLeaveType = LeaveTypeAdapter(toAdapterLeaveNames, toAdapterLeaveIds, checkboxLeaveListener, toCacheLeaveNames)
        rvTypeLeave.adapter = adapterLeaveType
        rvTypeLeave.isNestedScrollingEnabled = false
        adapterLeaveType?.notifyDataSetChanged()

        //DEPT
        toCacheDeptNames.clear()
        var tmp = intent.getStringArrayListExtra("arg_type_names"); if(tmp == null) tmp = ArrayList()
        toAdapterDeptNames = tmp; tmp = intent.getStringArrayListExtra("arg_type_ids"); if(tmp == null) tmp = ArrayList()
        toAdapterDeptIds = tmp; tmp = intent.getStringArrayListExtra("arg_type_cache_names"); if(tmp == null) tmp = ArrayList()
        toCacheDeptNames = tmp
        rvType.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        adapterDeptType = LeaveTypeAdapter(toAdapterDeptNames, toAdapterDeptNames, checkboxListener, toCacheDeptNames)
        rvType.adapter = adapterDeptType
        rvType.isNestedScrollingEnabled = false
        adapterDeptType?.notifyDataSetChanged()

        //EMP
        toCacheEmpNames.clear()
        tmp = intent.getStringArrayListExtra("arg_type_names_mem"); if(tmp == null) tmp = ArrayList()
        toAdapterEmpNames = tmp; tmp = intent.getStringArrayListExtra("arg_type_ids_mem"); if(tmp == null) tmp = ArrayList()
        toAdapterEmpIds = tmp; tmp = intent.getStringArrayListExtra("arg_type_cache_names_mem"); if(tmp == null) tmp = ArrayList()
        toCacheEmpNames = tmp
        rvEmployee.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        adapterEmpType = LeaveTypeAdapter(toAdapterEmpNames, toAdapterEmpIds, checkboxEmpListener, toCacheEmpNames)
        rvEmployee.adapter = adapterEmpType
        rvEmployee.isNestedScrollingEnabled = false
        adapterEmpType?.notifyDataSetChanged()

        // Loads the date and filter flag from the extras.
        showItem()

        ivCloseWhite.setOnClickListener {
            finish()
        }

        // Both buttons finish the activity with RESULT_OK, so the caller tells them apart only by
        // the extras they return.
        resetClickListener()
        applyClickListener()

        //SEARCH LEAVE
        val tmpNames = toAdapterLeaveNames.toMutableList()
        val tmpIds = toAdapterLeaveIds.toMutableList()
        etTypeFilter.addTextChangedListener(object : TextWatcher{
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

            }

            override fun onTextChanged(value: CharSequence?, p1: Int, p2: Int, p3: Int) {
                adapterLeaveType?.getFilter(value.toString(), tmpNames, tmpIds)
            }

            override fun afterTextChanged(value: Editable?) {

            }
        })

        //SEARCH DEPT
        val tmpDeptNames = toAdapterDeptNames.toMutableList()
        val tmpDeptIds = toAdapterDeptNames.toMutableList()
        etDepartmentFilter.addTextChangedListener(object : TextWatcher{
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

            }

            override fun onTextChanged(value: CharSequence?, p1: Int, p2: Int, p3: Int) {
                adapterDeptType?.getFilter(value.toString(), tmpDeptNames, tmpDeptIds)
            }

            override fun afterTextChanged(value: Editable?) {

            }
        })

        //SEARCH EMP
        val tmpEmpNames = toAdapterEmpNames.toMutableList()
        val tmpEmpIds = toAdapterEmpIds.toMutableList()
        etEmployeeFilter.addTextChangedListener(object : TextWatcher{
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

            }

            override fun onTextChanged(value: CharSequence?, p1: Int, p2: Int, p3: Int) {
                adapterEmpType?.getFilter(value.toString(), tmpEmpNames, tmpEmpIds)
            }

            override fun afterTextChanged(value: Editable?) {

            }
        })

        // The earlier search text is restored only after the watchers are attached. setText
        // therefore fires onTextChanged, and the lists open already narrowed by the previous
        // query.
        val tmp1 = intent.getStringExtra("arg_text_search_1"); if(tmp1 != null) etTypeFilter.setText(tmp1)
        val tmp2 = intent.getStringExtra("arg_text_search_2"); if(tmp2 != null) etDepartmentFilter.setText(tmp2)
        val tmp3 = intent.getStringExtra("arg_text_search_3"); if(tmp3 != null) etEmployeeFilter.setText(tmp3)
    }

    /**
     * Department checkbox events change only the department cache. The name-based callbacks do
     * nothing on this screen.
     */
    private val checkboxListener = object : LeaveTypeAdapter.LeaveTypeItemListener{
        override fun onCheckedBoxName(apprName: String) {

        }

        override fun onUncheckedBoxName(apprName: String) {

        }

        override fun onCheckedBox(deptType: String) {
            // add does not check for an existing entry, so a name checked twice is stored twice.
            // remove drops only the first match.
            toCacheDeptNames.add(deptType)
        }

        override fun onUncheckedBox(leaveType: String) {
            toCacheDeptNames.remove(leaveType)
        }
    }

    private val checkboxLeaveListener = object : LeaveTypeAdapter.LeaveTypeItemListener{
        override fun onCheckedBoxName(apprName: String) {

        }

        override fun onUncheckedBoxName(apprName: String) {

        }

        // Same add and remove rule as the department listener, applied to the leave type cache.
        override fun onCheckedBox(leaveType: String) {
            toCacheLeaveNames.add(leaveType)
        }

        override fun onUncheckedBox(leaveType: String) {
            toCacheLeaveNames.remove(leaveType)
        }
    }

    private val checkboxEmpListener = object : LeaveTypeAdapter.LeaveTypeItemListener{
        override fun onCheckedBoxName(apprName: String) {

        }

        override fun onUncheckedBoxName(apprName: String) {

        }

        // Same add and remove rule, applied to the employee cache.
        override fun onCheckedBox(leaveType: String) {
            toCacheEmpNames.add(leaveType)
        }

        override fun onUncheckedBox(leaveType: String) {
            toCacheEmpNames.remove(leaveType)
        }
    }

    private fun applyClickListener() {
        btnApply.setOnClickListener {
            // isFiltered is set here from the current selection. If every filter is empty, it
            // becomes false.
            isFiltered = toCacheDeptNames.isNotEmpty() || toCacheLeaveNames.isNotEmpty() || toCacheEmpNames.isNotEmpty()

            val intent = Intent()
            // Example: one employee checked and nothing else gives true. No checks in any group
            // gives false, even when search text or a date is present.
            intent.putExtra("arg_is_filter", isFiltered)
            intent.putExtra("arg_date_start", dateFilter)
            // The caches and search texts go back under the same keys that onCreate reads. If the
            // caller passes them in again, the checks and queries are restored.
            intent.putExtra("arg_type_cache_names", toCacheDeptNames)
            intent.putExtra("arg_type_cache_names_leave", toCacheLeaveNames)
            intent.putStringArrayListExtra("arg_type_cache_names_mem", toCacheEmpNames)
            // The search texts are trimmed before they are returned. Surrounding spaces typed in a
            // field are not restored.
            intent.putExtra("arg_text_search_1", etTypeFilter.text.toString().trim())
            intent.putExtra("arg_text_search_2", etDepartmentFilter.text.toString().trim())
            intent.putExtra("arg_text_search_3", etEmployeeFilter.text.toString().trim())

            setResult(Activity.RESULT_OK, intent)
            finish()
        }

    }

    private fun resetClickListener() {
        btnReset.setOnClickListener {
            // The caches are cleared in place, which also empties the lists the adapters hold. The
            // cleared lists are then returned so the caller drops every selection.
            toCacheDeptNames.clear()
            toCacheLeaveNames.clear()
            toCacheEmpNames.clear()

            val intent = Intent()
            intent.putExtra("arg_is_filter", false)
            // Reset returns an empty date and empty search texts, whatever dateFilter held.
            intent.putExtra("arg_date_start", "")
            intent.putStringArrayListExtra("arg_type_cache_names", toCacheDeptNames)
            intent.putStringArrayListExtra("arg_type_cache_names_leave", toCacheLeaveNames)
            intent.putStringArrayListExtra("arg_type_cache_names_mem", toCacheEmpNames)
            intent.putExtra("arg_text_search_1", "")
            intent.putExtra("arg_text_search_2", "")
            intent.putExtra("arg_text_search_3", "")

            setResult(Activity.RESULT_OK, intent)
            finish()
        }
    }

    private fun setStatusBar() {
        // On API 19–20 the status bar is made translucent. From 19 on, content is laid out behind
        // it. From 21 on, the translucent flag is cleared and the bar is painted transparent, so
        // content still shows through.
        if (Build.VERSION.SDK_INT in 19..20) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        }
        if (Build.VERSION.SDK_INT >= 19) {
            window.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        }
        if (Build.VERSION.SDK_INT >= 21) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            window.statusBarColor = Color.TRANSPARENT
        }
    }

    @SuppressLint("SimpleDateFormat")
    private fun showDateBottom(){
        val view = layoutInflater.inflate(R.layout.dialog_date_leave, null)
        bottomSheetDialog = BottomSheetDialog(view.context)
        bottomSheetDialog.setContentView(view)
        bottomSheetDialog.show()

        // dateFilter must be three numeric parts split by '-'. For text like Y-04-09 the parts
        // give month 4 and day 9. The month is stored as 3 because Calendar months start at 0.
        val tmp = dateFilter.split("-")
        val year = tmp[0].toInt()
        val month = tmp[1].toInt()
        val day = tmp[2].toInt()
        val calendar = Calendar.getInstance()
        calendar.set(Calendar.YEAR, year)
        calendar.set(Calendar.MONTH, month-1)
        calendar.set(Calendar.DAY_OF_MONTH, day)

        val milliTime = calendar.timeInMillis
        // The calendar jumps to the stored day with animation and centers on it.
        view.findViewById<CalendarView>(R.id.calendarLeave).setDate(milliTime, true, true)
        view.findViewById<CalendarView>(R.id.calendarLeave).setOnDateChangeListener { _, year, month, dayOfMonth ->
            val m = month + 1
            val strM = if (m < 10) "0$m" else "$m"
            val strD = if (dayOfMonth < 10) "0$dayOfMonth" else "$dayOfMonth"
            dateFilter = "$year-$strM-$strD"

            val dateFormat = SimpleDateFormat("yyyy-MM-dd")
            val dateFormat2 = SimpleDateFormat("dd MMMM yyyy", Locale.getDefault())
            val outputDate = dateFormat.parse(dateFilter)

            // The sheet closes on the first date change, so each opening picks exactly one day.
            bottomSheetDialog.dismiss()
        }
    }

    @SuppressLint("SimpleDateFormat")
    private fun showItem(){
        val bundle = intent.extras; if(bundle != null){
            // The string template turns a missing arg_date_start into the text "null", not an
            // empty string. isFiltered falls back to false when the key is absent.
            dateFilter = "${bundle.getString("arg_date_start")}"
            isFiltered = bundle.getBoolean("arg_is_filter")
        }

        // The parse uses the same yyyy-MM-dd pattern the calendar sheet writes. Text in any other
        // shape fails to parse.
        val dateFormat = SimpleDateFormat("yyyy-MM-dd")
        val dateFormat2 = SimpleDateFormat("dd MMMM yyyy", Locale.getDefault())
        val outputDate = dateFormat.parse(dateFilter)
    }
}
