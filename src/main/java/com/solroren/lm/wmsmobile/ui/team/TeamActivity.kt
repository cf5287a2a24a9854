/*
 * Hosts a three-tab team screen (attendance, leave, profile) in a ViewPager and serves as the view
 * for two presenters. On create it registers a connectivity receiver. Each broadcast checks
 * AppInfo.isOnline; when online it hides the offline overlay and runs baseFunction, which rebuilds
 * the pager and requests employees, department types, member departments, sites and leave types.
 * Presenter callbacks refill ten paired name/id lists that are handed to the pages in one shared
 * Bundle. Filter and reset buttons in the title bar go to the page at the current index, and three
 * per-tab flags decide whether the reset control shows.
 */
package com.solroren.lm.wmsmobile.ui.team

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.model_response.DataMemberDepartment
import com.solroren.lm.wmsmobile.data.model_response.DataProfile
import com.solroren.lm.wmsmobile.data.model_response.DepartmentData
import com.solroren.lm.wmsmobile.data.model_response.leave.LeaveTypeData
import com.solroren.lm.wmsmobile.ui.BaseActivity
import com.solroren.lm.wmsmobile.ui.adapter.ViewPagerAdapter
import com.solroren.lm.wmsmobile.ui.leave.LeavePresenter
import com.solroren.lm.wmsmobile.ui.offline.RecordOffline
import com.solroren.lm.wmsmobile.utilities.AppInfo
import com.google.android.material.tabs.TabLayout
import org.json.JSONArray

/**
 * Implements both presenter View interfaces, so the presenters report back through the
 * fetchSuccess methods below. Both presenters must be attached, as onCreate does, before
 * baseFunction issues any request.
 */
class TeamActivity : BaseActivity(), TeamAttendancePresenter.View, LeavePresenter.View {

    private val presenter: TeamAttendancePresenter by lazy { TeamAttendancePresenter() }
    private val presenterLeave: LeavePresenter by lazy { LeavePresenter() }
    /**
     * Per-tab filter flags for indices 0, 1 and 2. setIsFilter sets them, only the reset button
     * clears them, and the tab listeners read them to show or hide the reset control.
     */
    var isFilteredAttendance = false
    var isFilteredLeave = false
    var isFilteredProfile = false
    /**
     * Runs on every connectivity broadcast. Because connectionCheckFirst calls baseFunction when
     * online, each such broadcast rebuilds the pager and re-issues all five API requests.
     */
    private var networkChangeReceiver = object : BroadcastReceiver() {
        override fun onReceive(contxt: Context?, intent: Intent?) {
            connectionCheckFirst()
        }
    }

    /**
     * Kept so setupViewPager can remove the previous listener before adding a new one when the
     * pager is rebuilt.
     */
    private var tabSelectedListener: TabLayout.OnTabSelectedListener? = null

    //filter
    private var saveDeptTypeNames: ArrayList<String> = ArrayList()
    /**
     * Each names list is paired by index with the ids list next to it. The fetch callbacks fill
     * both in the same loop, so position i in one matches position i in the other.
     */
    private var saveDeptTypeIds: ArrayList<String> = ArrayList()
    private var saveLeaveTypeNames: ArrayList<String> = ArrayList()
    private var saveLeaveTypeIds: ArrayList<String> = ArrayList()
    private var saveEmployeeNames: ArrayList<String> = ArrayList()
    private var saveEmployeeIds: ArrayList<String> = ArrayList()
    private var saveMemberDeptNames: ArrayList<String> = ArrayList()
    private var saveMemberDeptIds: ArrayList<String> = ArrayList()
    private var saveSiteNames: ArrayList<String> = ArrayList()
    private var saveSiteIds: ArrayList<String> = ArrayList()

    /**
     * Builds the pager before starting the requests, so the Bundle given to the pages holds the
     * lists as they were before these responses arrive; on the first run they are empty.
     */
    private fun baseFunction() {
        val viewPager = findViewById<ViewPager>(R.id.viewPager)
        setupViewPager(viewPager)

        findViewById<LinearLayout>(R.id.iv_back).setOnClickListener {
            finish()
        }

        presenter.callApiEmployee()
        presenter.callApiDepartmentType()
        presenter.callApiMemberDepartment()
        presenter.callApiSiteList()
        presenterLeave.callApiLeaveType()
    }

    /**
     * Manual retry from the refresh button: shows the loading indicator for 500 ms, then restores
     * the refresh button and runs the same online check as connectionCheckFirst.
     */
    private fun connectionCheck() {
        val progressBar = findViewById<LinearLayout>(R.id.buttonLoading)
        progressBar.visibility = View.VISIBLE
        val refresh = findViewById<LinearLayout>(R.id.buttonRefresh)
        refresh.visibility = View.GONE
        // The no-argument Handler binds to the current thread's looper, here the main thread, so
        // the delayed block can touch views.
        Handler().postDelayed({
            val progressBar = findViewById<LinearLayout>(R.id.buttonLoading)
            progressBar.visibility = View.GONE
            val refresh = findViewById<LinearLayout>(R.id.buttonRefresh)
            refresh.visibility = View.VISIBLE

            if (AppInfo.isOnline(this)) {
                val relativeDisabled = findViewById<RelativeLayout>(R.id.relativeDisabled)
                relativeDisabled.visibility = View.GONE
                baseFunction()
            } else {
                val relativeDisabled = findViewById<RelativeLayout>(R.id.relativeDisabled)
                relativeDisabled.visibility = View.VISIBLE
            }
        }, 500)
    }

    /**
     * Immediate variant used by the network receiver; the relativeDisabled overlay covers the
     * screen while the device is offline.
     */
    private fun connectionCheckFirst() {
        if (AppInfo.isOnline(this)) {
            val relativeDisabled = findViewById<RelativeLayout>(R.id.relativeDisabled)
            relativeDisabled.visibility = View.GONE
            baseFunction()
        } else {
            val relativeDisabled = findViewById<RelativeLayout>(R.id.relativeDisabled)
            relativeDisabled.visibility = View.VISIBLE
        }
    }

    private fun gotoRecordOffline() {
        val intent = Intent(this, RecordOffline::class.java)
        startActivity(intent)
    }

    /**
     * Wraps the context before passing it to super, so resources resolve in the language returned
     * by AppInfo.getBaseContextLanguage.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(AppInfo.getBaseContextLanguage(newBase))
    }

    /**
     * Shows the reset-all control when isFiltered is true and hides it otherwise; it does not
     * change any per-tab flag.
     */
    fun hideResetFilter(isFiltered: Boolean) {
        if (isFiltered) {
            findViewById<LinearLayout>(R.id.tvTextResetAll).visibility = View.VISIBLE
        } else {
            findViewById<LinearLayout>(R.id.tvTextResetAll).visibility = View.GONE
        }
    }


    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_menu)
        // Presenters are attached before the receiver is registered, since a broadcast can lead to
        // API calls that report back to this view.
        presenter.attachView(this)
        presenterLeave.attachView(this)

        findViewById<TextView>(R.id.tvTitleBar).text = getString(R.string.team)
        findViewById<LinearLayout>(R.id.llSortFilter).visibility = View.VISIBLE

        // The pager and the data load do not start here; they wait until the receiver or the
        // refresh button finds the device online.
        val filter = IntentFilter()
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE")
        registerReceiver(networkChangeReceiver, filter)

        findViewById<LinearLayout>(R.id.buttonRefresh).setOnClickListener {
            connectionCheck()
        }

        findViewById<LinearLayout>(R.id.buttonRecord).setOnClickListener {
            gotoRecordOffline()
        }

    }

    /**
     * On API 19–20 the status bar is made translucent, and from 19 the layout is drawn behind it.
     * From 21 the translucent flag is cleared and a transparent statusBarColor is used instead, so
     * on API 21 and up the second and third blocks both apply.
     */
    private fun setStatusBar() {
        var sdkVersion = Build.VERSION.SDK_INT
        if (sdkVersion in 19..20) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        }
        if (sdkVersion >= 19) {
            window.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        }
        if (sdkVersion >= 21) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            window.statusBarColor = Color.TRANSPARENT
        }
    }

    private fun setupViewPager(viewPager: ViewPager) {
        // Keeps up to two pages on each side of the current one, so all three tabs stay loaded.
        viewPager.offscreenPageLimit = 2
        val adapter = ViewPagerAdapter(supportFragmentManager)

        // A single Bundle instance goes to all three pages, and each page reads the keys it needs.
        val bundle = Bundle()
        bundle.putStringArrayList("arg_type_names", saveDeptTypeNames)
        bundle.putStringArrayList("arg_type_ids", saveDeptTypeIds)
        bundle.putStringArrayList("arg_type_names_leave", saveLeaveTypeNames)
        bundle.putStringArrayList("arg_type_ids_leave", saveLeaveTypeIds)
        bundle.putStringArrayList("arg_type_names_emp", saveEmployeeNames)
        bundle.putStringArrayList("arg_type_ids_emp", saveEmployeeIds)
        bundle.putStringArrayList("arg_type_names_mem", saveMemberDeptNames)
        bundle.putStringArrayList("arg_type_ids_mem", saveMemberDeptIds)
        bundle.putStringArrayList("arg_site_name", saveSiteNames)
        bundle.putStringArrayList("arg_site_ids", saveSiteIds)

        // The add order fixes the tab indices: 0 attendance, 1 leave, 2 profile. The casts in the
        // click handlers and the flag mapping in setIsFilter depend on this order; reordering
        // would make a cast throw ClassCastException.
        adapter.addFragment(TeamAttendanceActivity(), getString(R.string.attendance), bundle)
        adapter.addFragment(TeamLeaveActivity(), getString(R.string.leave), bundle)
        adapter.addFragment(TeamProfileActivity(), getString(R.string.profile), bundle)
        viewPager.adapter = adapter

        findViewById<LinearLayout>(R.id.tvTextSortFilter).setOnClickListener {
            when (viewPager.currentItem) {
                0 -> {
                    (adapter.getItem(viewPager.currentItem) as TeamAttendanceActivity).goToFilterAttendance()
                }
                1 -> {
                    (adapter.getItem(viewPager.currentItem) as TeamLeaveActivity).goToFilterLeave()
                }
                2 -> {
                    (adapter.getItem(viewPager.currentItem) as TeamProfileActivity).goToFilterProfile()
                }
            }
        }

        // Resets only the current tab's filter, clears its flag and hides the control; the other
        // tabs keep their filters and flags.
        findViewById<LinearLayout>(R.id.tvTextResetAll).setOnClickListener {
            when (viewPager.currentItem) {
                0 -> {
                    (adapter.getItem(viewPager.currentItem) as TeamAttendanceActivity).resetFilterAttendance()
                    isFilteredAttendance = false
                    findViewById<LinearLayout>(R.id.tvTextResetAll).visibility = View.GONE
                }
                1 -> {
                    (adapter.getItem(viewPager.currentItem) as TeamLeaveActivity).resetFilterLeave()
                    isFilteredLeave = false
                    findViewById<LinearLayout>(R.id.tvTextResetAll).visibility = View.GONE
                }
                2 -> {
                    (adapter.getItem(viewPager.currentItem) as TeamProfileActivity).resetFilterProfile()
                    isFilteredProfile = false
                    findViewById<LinearLayout>(R.id.tvTextResetAll).visibility = View.GONE
                }
            }
        }

        findViewById<TabLayout>(R.id.tabLayout)!!.setupWithViewPager(viewPager)
        // Replaces the tab listener with one that shows the reset control only when the tab at the
        // pager's current index has its flag set.
        findViewById<TabLayout>(R.id.tabLayout)!!.setOnTabSelectedListener(object :
                TabLayout.ViewPagerOnTabSelectedListener(viewPager) {
            override fun onTabSelected(tab: TabLayout.Tab) {
                if (viewPager.currentItem == 0 && isFilteredAttendance) {
                    findViewById<LinearLayout>(R.id.tvTextResetAll).visibility = View.VISIBLE
                } else if (viewPager.currentItem == 1 && isFilteredLeave) {
                    findViewById<LinearLayout>(R.id.tvTextResetAll).visibility = View.VISIBLE
                } else if (viewPager.currentItem == 2 && isFilteredProfile) {
                    findViewById<LinearLayout>(R.id.tvTextResetAll).visibility = View.VISIBLE
                } else {
                    findViewById<LinearLayout>(R.id.tvTextResetAll).visibility = View.GONE
                }
            }
        })
        // Removes the listener from an earlier setup so that rebuilding the pager on each
        // connectivity change does not stack duplicate listeners.
        tabSelectedListener?.let { findViewById<TabLayout>(R.id.tabLayout)!!.removeOnTabSelectedListener(it) }
        tabSelectedListener = object :
                TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab?) {
                if (viewPager.currentItem == 0 && isFilteredAttendance) {
                    findViewById<LinearLayout>(R.id.tvTextResetAll).visibility = View.VISIBLE
                } else if (viewPager.currentItem == 1 && isFilteredLeave) {
                    findViewById<LinearLayout>(R.id.tvTextResetAll).visibility = View.VISIBLE
                } else if (viewPager.currentItem == 2 && isFilteredProfile) {
                    findViewById<LinearLayout>(R.id.tvTextResetAll).visibility = View.VISIBLE
                } else {
                    findViewById<LinearLayout>(R.id.tvTextResetAll).visibility = View.GONE
                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {
            }

            override fun onTabReselected(tab: TabLayout.Tab?) {
            }
        }
        findViewById<TabLayout>(R.id.tabLayout)!!.addOnTabSelectedListener(tabSelectedListener!!)
    }

    /**
     * Takes a tab index and ignores values other than 0, 1 or 2. It only sets the flag; the
     * control is shown through hideResetFilter or the tab listeners.
     */
    fun setIsFilter(currentItem: Int) {
        when(currentItem){
            0 ->{isFilteredAttendance=true}
            1 ->{isFilteredLeave=true}
            2 ->{isFilteredProfile=true}
        }
    }

    /**
     * Presenters are detached first so that late responses do not reach this view; the receiver
     * registered in onCreate is unregistered last.
     */
    override fun onDestroy() {
        presenter.detachView()
        presenterLeave.detachView()
        super.onDestroy()
        unregisterReceiver(networkChangeReceiver)
    }

    /**
     * Clears before refilling so a repeated request replaces the entries rather than appending.
     * The lists are changed in place, so these fields keep the same objects that setupViewPager
     * put into the Bundle.
     */
    override fun fetchSuccessType(types: List<LeaveTypeData>) {
        saveLeaveTypeNames.clear()
        saveLeaveTypeIds.clear()
        types.forEach { type ->
            saveLeaveTypeNames.add(type.type)
            saveLeaveTypeIds.add(type.id)
        }
    }

    override fun fetchSuccessTypeTeam(types: List<DepartmentData>) {
        saveDeptTypeNames.clear()
        saveDeptTypeIds.clear()
        types.forEach { type ->
            saveDeptTypeNames.add(type.department_name)
            // Ids are turned into strings because the lists and Bundle entries hold String values.
            saveDeptTypeIds.add(type.id.toString())
        }
    }

    override fun fetchSuccessEmployee(types: List<DataProfile>) {
        saveEmployeeNames.clear()
        saveEmployeeIds.clear()
        types.forEach { type ->
            saveEmployeeNames.add(type.u_name)
            saveEmployeeIds.add(type.account_id.toString())
        }
    }

    override fun fetchSuccessMemberDepartment(types: List<DataMemberDepartment>) {
        saveMemberDeptNames.clear()
        saveMemberDeptIds.clear()
        types.forEach { type ->
            saveMemberDeptNames.add(type.mem_name)
            saveMemberDeptIds.add(type.account_id.toString())
        }
    }

    /**
     * Site entries arrive as a raw JSONArray. Each object needs site_name and site_id, since
     * org.json getString throws JSONException when a key is missing.
     */
    override fun fetchSuccessSiteList(sites: JSONArray) {
        saveSiteNames.clear()
        saveSiteIds.clear()

        val count = sites.length()
        // Iterate through the members of the JSONArray with an Int Iterator
        if (count > 0) {
            var i = 0
            // Behaves like a loop from 0 until count. With count 3, i takes 0, 1 and 2, and the
            // break fires when next reaches 3; an empty array is skipped by the count check.
            do {
                val site = sites.getJSONObject(i)
                saveSiteNames.add(site.getString("site_name"))
                saveSiteIds.add(site.getString("site_id"))
                val next = i + 1
                if (next >= count)
                    break
                i = next
            } while (true)

        }
    }

    /**
     * Required by a presenter View interface; this screen shows no button dialog, so there is
     * nothing to dismiss.
     */
    override fun dismissButtonDialog() {
    }

}
