package com.solroren.lm.wmsmobile.ui

import android.annotation.SuppressLint
import android.content.Intent
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.model.Feature
import com.solroren.lm.wmsmobile.data.model_response.task.DataDueSoon
import com.solroren.lm.wmsmobile.ui.adapter.CalendarEventListAdapter
import com.solroren.lm.wmsmobile.ui.adapter.DueSoonAdapter
import com.solroren.lm.wmsmobile.ui.adapter.GridFeatureAdapter
import com.solroren.lm.wmsmobile.ui.adapter.WrappingGridView
import com.solroren.lm.wmsmobile.ui.leave.LeaveSummaryActivity
import com.solroren.lm.wmsmobile.ui.task.TaskDetailActivity
import com.solroren.lm.wmsmobile.utilities.AppInfo
import com.solroren.lm.wmsmobile.utilities.PrefsHelperB
import com.google.android.gms.tasks.Task
import com.google.gson.Gson
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import org.json.JSONObject

// This file holds part 3 of the LandingPageActivity class: the helpers that build the
// feature lists and the grid, due-soon and calendar views, plus the Firebase login callback.
// Members declared in other parts and used here:
//   private fun featureClick(number: Int)
//   private fun listenSubmissionFirebase()
class LandingPageActivity : BaseActivity(),  View.OnClickListener{

    companion object{
        /**
         * Must be assigned before the failure log below runs, or access throws
         * UninitializedPropertyAccessException.
         */
        private lateinit var TAG: String
    }

    private val listRequestModule = ArrayList<Feature>()
    private val listInfoModule = ArrayList<Feature>()
    private lateinit var calEventListAdapter: CalendarEventListAdapter
    private var adapterRequestModule: GridFeatureAdapter? = null
    private var adapterInfoModule: GridFeatureAdapter? = null
    private var dueSoonAdapter: DueSoonAdapter? = null
    private var dueSoonLists: ArrayList<DataDueSoon> = ArrayList()
    private var calPosition = 0
    private var date: String? = null

    /**
     * Submissions are listened to only after anonymous sign-in succeeds. On failure nothing
     * listens; the failure is only logged.
     */
    private fun firebaseLoginAnonymouslyLambda61(task: Task<*>) {
        if (task.isSuccessful) {
            listenSubmissionFirebase()
        } else {
            // Sign-in failed: log a warning.
            Log.w(TAG, "signInAnonymously:failure", task.exception)
        }
    }

    @SuppressLint("SimpleDateFormat")
    private fun get7Days(): ArrayList<String> {
        val list = ArrayList<String>()
        val sdf = SimpleDateFormat("yyyy-MM-dd")
        // Index i is today plus i days, e.g. i = 0 is today and i = 6 is six days ahead. A fresh
        // Calendar each pass keeps the offsets from adding up.
        for (i in 0..6) {
            val c = Calendar.getInstance()
            c.add(Calendar.DAY_OF_YEAR, i)
            list.add(sdf.format(c.getTime()))
        }
        return list
    }

    @SuppressLint("SimpleDateFormat")
    private fun get7DaysRange(): ArrayList<String> {
        val list = ArrayList<String>()
        val cal = Calendar.getInstance()
        val dateFormat = SimpleDateFormat("yyyy-MM-dd")
        // Adding 0 days leaves cal unchanged, so "from" is today.
        cal.add(Calendar.DAY_OF_YEAR, 0)
        val from = dateFormat.format(cal.time)
        // The range is inclusive, [today, today + 6], which covers the same seven days as
        // get7Days().
        cal.add(Calendar.DAY_OF_YEAR, 6)
        val to = dateFormat.format(cal.time)
        list.add(from)
        list.add(to)
        return list
    }

    private fun getAllowModule(obj: JSONObject): Boolean {
        var allow = false
        try {
            // Only an int value of exactly 1 allows the module. A missing key or a non-int value
            // throws and falls through to false.
            if (obj.getInt("allow_module") == 1) {
                allow = true
            }
        } catch (e: Exception) {
            // ignore
        }
        return allow
    }

    private fun getModuleInfo(): java.util.ArrayList<Feature> {
        // Clearing first lets repeated calls rebuild the list without duplicates. Each call
        // returns the same list instance.
        listInfoModule.clear()

        if(PrefsHelperB.menuCalendar){
            val item1 = Feature()
            item1.featName = getString(R.string.calendar)
            // featNum is the code passed to featureClick. Items are added in display order, and
            // only menus enabled in PrefsHelperB are included.
            item1.featNum = 8
            listInfoModule.add(item1)
        }

        if(PrefsHelperB.menuWorkShift){
            val item2 = Feature()
            item2.featName = getString(R.string.work_schedule)
            item2.featNum = 7
            listInfoModule.add(item2)
        }

        if(PrefsHelperB.menuTeam){
            val item3 = Feature()
            item3.featName = getString(R.string.team)
            item3.featNum = 9
            listInfoModule.add(item3)
        }

        if(PrefsHelperB.menuGoal){
            val item4 = Feature()
            item4.featName = getString(R.string.goals)
            item4.featNum = 18
            listInfoModule.add(item4)
        }

        if(PrefsHelperB.menuComDoc){
            val item5 = Feature()
            item5.featName = getString(R.string.document)
            item5.featNum = 6
            listInfoModule.add(item5)
        }

        if(PrefsHelperB.menuAnnouncement){
            val item6 = Feature()
            item6.featName = getString(R.string.announcement)
            item6.featNum = 4
            listInfoModule.add(item6)
        }

        //menuBlog
        val item7 = Feature()
        // Blog is added unconditionally, so this list always has at least one item.
        item7.featName = getString(R.string.blog)
        item7.featNum = 15
        listInfoModule.add(item7)

        return listInfoModule

    }

    private fun getModuleRequest(): java.util.ArrayList<Feature> {
        // Same rule as getModuleInfo: the shared list is cleared and refilled, so this can return
        // an empty list when every request menu is off.
        listRequestModule.clear()

        if(PrefsHelperB.menuExceptional){
            val item1 = Feature()
            item1.featName = getString(R.string.timesheet)
            item1.featNum = 0
            listRequestModule.add(item1)
        }

        if(PrefsHelperB.menuLeave){
            val item2 = Feature()
            item2.featName = getString(R.string.leave)
            item2.featNum = 1
            listRequestModule.add(item2)
        }

        if(PrefsHelperB.menuOvtRequisition){
            val item3 = Feature()
            item3.featName = getString(R.string.overtime_requisition)
            item3.featNum = 16
            listRequestModule.add(item3)
        }

        if(PrefsHelperB.menuOvertime){
            val item4 = Feature()
            item4.featName = getString(R.string.overtime)
            item4.featNum = 2
            listRequestModule.add(item4)
        }

        if(PrefsHelperB.menuClaim){
            val item5 = Feature()
            item5.featName = getString(R.string.claim)
            item5.featNum = 3
            listRequestModule.add(item5)
        }

        if(PrefsHelperB.menuBusinessTrip){
            val item6 = Feature()
            item6.featName = getString(R.string.business_trip)
            item6.featNum = 17
            listRequestModule.add(item6)
        }

        if(PrefsHelperB.menuVisit){
            val item7 = Feature()
            item7.featName = getString(R.string.visit_request)
            item7.featNum = 5
            listRequestModule.add(item7)
        }

        if(PrefsHelperB.menuApproval){
            val item8 = Feature()
            item8.featName = getString(R.string.approval)
            item8.featNum = 12
            listRequestModule.add(item8)
        }

        return listRequestModule

    }

    @SuppressLint("SetTextI18n")
    private fun getModules() {
        if(PrefsHelperB.menuAttendance){
            findViewById<RelativeLayout>(R.id.btnCheckIn).visibility = View.VISIBLE
        } else{
            findViewById<RelativeLayout>(R.id.btnCheckIn).visibility = View.GONE
        }

        if(PrefsHelperB.menuLeave){
            findViewById<LinearLayout>(R.id.wrapper_leave).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tv_annual_leave).visibility = View.VISIBLE
            // Strips ".0" so whole numbers read without a decimal, e.g. "12.0" becomes "12".
            findViewById<TextView>(R.id.tv_leave_entitle).text = PrefsHelperB.leaveEntitle.replace(".0","")
            findViewById<TextView>(R.id.tv_leave_taken).text = PrefsHelperB.leaveTaken.replace(".0","")
            findViewById<TextView>(R.id.tv_leave_balance).text = PrefsHelperB.leaveBalance.replace(".0","")
            findViewById<TextView>(R.id.tv_leave_quota).text = PrefsHelperB.leaveQuota.replace(".0","")

            findViewById<LinearLayout>(R.id.wrapper_leave).setOnClickListener { startActivity(Intent(applicationContext, LeaveSummaryActivity::class.java)) }

        } else {
            findViewById<LinearLayout>(R.id.wrapper_leave).visibility = View.GONE
            findViewById<TextView>(R.id.tv_annual_leave).visibility = View.GONE
        }

        adapterRequestModule = GridFeatureAdapter(this, getModuleRequest())
        adapterRequestModule!!.setOnItemClickListener(object : GridFeatureAdapter.OnItemClickListener{
            override fun onClickItem(v: View, feature: Feature) {
                featureClick(feature.featNum)
            }
        })

        findViewById<WrappingGridView>(R.id.grid_request).adapter = adapterRequestModule
        // Calling again rebuilds the same list the adapter was given, so this size check reflects
        // the grid's contents.
        if(getModuleRequest().size > 0){
            findViewById<WrappingGridView>(R.id.grid_request).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tv_grid_request).visibility = View.VISIBLE
        }else{
            findViewById<WrappingGridView>(R.id.grid_request).visibility = View.GONE
            findViewById<TextView>(R.id.tv_grid_request).visibility = View.GONE
        }

        adapterInfoModule = GridFeatureAdapter(this, getModuleInfo())
        adapterInfoModule!!.setOnItemClickListener(object : GridFeatureAdapter.OnItemClickListener{
            override fun onClickItem(v: View, feature: Feature) {
                featureClick(feature.featNum)
            }
        })

        findViewById<WrappingGridView>(R.id.grid_information).adapter = adapterInfoModule
        if(getModuleInfo().size > 0){
            findViewById<WrappingGridView>(R.id.grid_information).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tv_grid_information).visibility = View.VISIBLE
        }else{
            findViewById<WrappingGridView>(R.id.grid_information).visibility = View.GONE
            findViewById<TextView>(R.id.tv_grid_information).visibility = View.GONE
        }

        dueSoonAdapter = DueSoonAdapter()
        dueSoonAdapter?.setOnItemClickListener(object : DueSoonAdapter.OnItemClickListener{
            override fun onClickItem(v: View, item: DataDueSoon, position: Int){

                // Request code 10 marks results coming back from TaskDetailActivity.
                startActivityForResult(Intent(this@LandingPageActivity, TaskDetailActivity::class.java).apply {
                    putExtra("taskId", item.id )
                    putExtra("taskName", item.title )
                    putExtra("taskPriority", item.priority )
                    putExtra("taskDueDate", item.due_date )
                    putExtra("taskStartDate", item.start_date )
                    putExtra("taskDesc", item.description )
                    putExtra("taskStatus", item.complete)
                    putExtra("assigedName", item.assignee_name)
                    putExtra("assigedImage", item.assignee_photo)
                    putExtra("assignedId", item.assignee)
                    putExtra("position", position)
                    // Throws if PrefsHelperB.cusId is null (NPE from !!) or not a plain integer
                    // (NumberFormatException), so opening a due-soon task needs a numeric customer
                    // id.
                    putExtra("projectCusId", Integer.parseInt(PrefsHelperB.cusId!!))
                    putExtra("projectId", item.project_id)
                    putExtra("columnId", item.column_id)
                    putExtra("columnName", item.column_name)
                    // The project member list is sent as an empty JSON array, "[]".
                    putExtra("projectMember", Gson().toJson(emptyList<Any>()))
                },10)

                // Zero resource ids turn off the open animation.
                overridePendingTransition(0, 0)

            }
        })

        findViewById<RecyclerView>(R.id.rv_due_soon).layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        findViewById<RecyclerView>(R.id.rv_due_soon).adapter = dueSoonAdapter
        // dueSoonLists may still be empty at this point, so the list starts empty until it is
        // filled.
        dueSoonAdapter?.setList(dueSoonLists)

        // With clipping off, neighbouring calendar pages can draw into the pager's padding.
        findViewById<ViewPager2>(R.id.calendar_view_pager).clipToPadding = false
        findViewById<ViewPager2>(R.id.calendar_view_pager).clipChildren = false
        // Keeps one page on each side of the current page built.
        findViewById<ViewPager2>(R.id.calendar_view_pager).offscreenPageLimit = 1
        findViewById<ViewPager2>(R.id.calendar_view_pager).adapter = calEventListAdapter

        findViewById<ViewPager2>(R.id.calendar_view_pager).registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                calPosition = position
                val dat = get7Days()
                // position indexes the 7 dates from get7Days(), so the pager adapter must have
                // exactly 7 pages (0..6) or this throws IndexOutOfBoundsException. The dates are
                // rebuilt from the current time on each selection, so the labels move forward
                // after midnight.
                val date: Date? = SimpleDateFormat("yyyy-MM-dd",  Locale(AppInfo.getLanguage(this@LandingPageActivity))).parse(dat[position])
                findViewById<TextView>(R.id.calDay).text = SimpleDateFormat("EEEE",  Locale(AppInfo.getLanguage(this@LandingPageActivity))).format(date)
                findViewById<TextView>(R.id.calDate).text = SimpleDateFormat("dd MMMM",  Locale(AppInfo.getLanguage(this@LandingPageActivity))).format(date)

                // Page 0 has no previous day and page 6 has no next day, so the matching arrow is
                // hidden.
                when (position) {
                    0 -> {
                        findViewById<LinearLayout>(R.id.calPrev).visibility = View.GONE
                        findViewById<LinearLayout>(R.id.calNext).visibility = View.VISIBLE
                    }
                    6 -> {
                        findViewById<LinearLayout>(R.id.calPrev).visibility = View.VISIBLE
                        findViewById<LinearLayout>(R.id.calNext).visibility = View.GONE
                    }
                    else -> {
                        findViewById<LinearLayout>(R.id.calPrev).visibility = View.VISIBLE
                        findViewById<LinearLayout>(R.id.calNext).visibility = View.VISIBLE
                    }
                }

            }
        })

        // Keeps calPosition within 0..6 before paging; onPageSelected then sets calPosition again
        // from the page actually shown.
        findViewById<LinearLayout>(R.id.calPrev).setOnClickListener { if(calPosition != 0){calPosition -=1 }; findViewById<ViewPager2>(R.id.calendar_view_pager).setCurrentItem(calPosition, true)}
        findViewById<LinearLayout>(R.id.calNext).setOnClickListener { if(calPosition != 6){calPosition +=1 }; findViewById<ViewPager2>(R.id.calendar_view_pager).setCurrentItem(calPosition, true) }

        findViewById<TextView>(R.id.all_calendar_event).setOnClickListener { openCalendar() }

        findViewById<TextView>(R.id.all_due_soon).setOnClickListener {
            // Returns RESULT_TASK to the caller and closes this screen, so the caller decides
            // where all due-soon tasks are shown.
            setResult(RESULT_TASK)
            finish()
        }

    }

}
