/*
 * Leave list screen with pending, approved and rejected tabs that fills only while the device is
 * online. onCreate attaches the presenter and registers a connectivity receiver. Each broadcast,
 * and each refresh after a 500 ms delay, runs an online check. That check either shows the
 * disabled overlay or calls baseFunction, which requests leave types and rebuilds the pager.
 * fetchSuccessType stores the types in two parallel lists, which setupViewPager passes to every
 * tab as arguments, and each page change publishes a filter event through RxBus.
 */
package com.solroren.lm.wmsmobile.ui.leave

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.net.ConnectivityManager
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowManager

import androidx.viewpager.widget.ViewPager

import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.model.Leave
import com.solroren.lm.wmsmobile.data.model_event.FilterLeaveEvent
import com.solroren.lm.wmsmobile.data.model_response.leave.LeaveTypeData
import com.solroren.lm.wmsmobile.ui.BaseActivity
import com.solroren.lm.wmsmobile.ui.adapter.ViewPagerAdapter
import com.solroren.lm.wmsmobile.ui.cancellation.CancellationActivity
import com.solroren.lm.wmsmobile.ui.leave.list.LeaveListApprovedFragment
import com.solroren.lm.wmsmobile.ui.leave.list.LeaveListRejectedFragment
import com.solroren.lm.wmsmobile.ui.leave.list.LeaveListWaitingFragment
import com.solroren.lm.wmsmobile.ui.offline.RecordOffline
import com.solroren.lm.wmsmobile.utilities.AppInfo
import com.solroren.lm.wmsmobile.utilities.RxBus
import kotlinx.android.synthetic.main.activity_menu.*

class LeaveActivity : BaseActivity(), LeavePresenter.View {

    private val presenter by lazy { LeavePresenter() }

    // A single stored instance, so baseFunction can remove it and add it again; a new object on
    // each run could not be removed.
    private val pageChangeListener = object : ViewPager.SimpleOnPageChangeListener() {
        override fun onPageSelected(position: Int) {
            postFilterEvent()
        }
    }

    // Runs on every connectivity broadcast and successful refresh, not once. Each run re-requests
    // types, rebuilds the pager and re-attaches the single page listener.
    private fun baseFunction() {
        presenter.callApiLeaveType()
        setupViewPager(viewPager)
        tabLayout.setupWithViewPager(viewPager)

        // Removing first keeps exactly one registration however often baseFunction runs; otherwise
        // each page change would publish one filter event per run.
        viewPager.removeOnPageChangeListener(pageChangeListener)
        viewPager.addOnPageChangeListener(pageChangeListener)

        iv_back.setOnClickListener { finish() }
    }


    private fun connectionCheck() {
        buttonLoading.visibility = View.VISIBLE
        buttonRefresh.visibility = View.GONE

        // The delay keeps the loading indicator visible for 500 ms before the check; after that
        // the same online and offline branches as connectionCheckFirst apply.
        android.os.Handler().postDelayed({
            buttonLoading.visibility = View.GONE
            buttonRefresh.visibility = View.VISIBLE

            if (AppInfo.isOnline(this)) {
                relativeDisabled.visibility = View.GONE
                baseFunction()
            } else {
                relativeDisabled.visibility = View.VISIBLE

            }
        }, 500)
    }

    // Called by the connectivity receiver on every change, including drops, which only show the
    // overlay and leave the existing pager in place.
    private fun connectionCheckFirst() {
        if (AppInfo.isOnline(this)) {
            relativeDisabled.visibility = View.GONE
            baseFunction()

        } else {
            relativeDisabled.visibility = View.VISIBLE

        }
    }

    private fun gotoRecordOffline() {
        val intent = Intent(this, RecordOffline::class.java)
        startActivity(intent)
    }

    private fun isApproval(): Boolean {
        // Both extras default to false when absent, which gives the non-approval title bar and tab
        // arguments.
        return intent.getBooleanExtra("IS_APPROVAL", false)
    }

    private fun isChat(): Boolean {
        return intent.getBooleanExtra("IS_CHAT", false)
    }

    private fun postFilterEvent() {
        val leaveType: ArrayList<String> = ArrayList()
        leaveType.clear()
        // Every page change sends a filter with order "DESC", an empty type list and two nulls.
        RxBus.publish(FilterLeaveEvent("DESC", leaveType, null, null))
    }

    private var networkChangeReceiver = object : BroadcastReceiver() {
        override fun onReceive(contxt: Context?, intent: Intent?) {
            connectionCheckFirst()
        }
    }

    private fun setStatusBar() {
        // Status bar color
        if (Build.VERSION.SDK_INT in 19..20) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        }
        if (Build.VERSION.SDK_INT >= 19) {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        }
        //make fully Android Transparent Status bar
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            window.statusBarColor = Color.TRANSPARENT
        }
    }

    private fun setupViewPager(viewPager: ViewPager) {
        // With three pages, a limit of 2 keeps all three fragments alive from any selected page,
        // so switching tabs does not recreate them.
        viewPager.offscreenPageLimit = 2

        val adapter = ViewPagerAdapter(supportFragmentManager)
        // The same Bundle instance is passed for all three tabs, so they get the same type lists
        // and mode flags.
        val args = Bundle()
        args.putStringArrayList("arg_type_names", saveLeaveTypeNames)
        args.putStringArrayList("arg_type_ids", saveLeaveTypeIds)
        args.putBoolean("IS_APPROVAL", isApproval())
        args.putBoolean("IS_CHAT", isChat())

        adapter.addFragment(LeaveListWaitingFragment(), getString(R.string.tab_pending), args)
        adapter.addFragment(LeaveListApprovedFragment(), getString(R.string.tab_approved), args)
        adapter.addFragment(LeaveListRejectedFragment(), getString(R.string.tab_rejected), args)

        viewPager.adapter = adapter
    }

    override fun onDestroy() {
        presenter.detachView()
        super.onDestroy()
        // Pairs with registerReceiver in onCreate; this is the only place the receiver is
        // unregistered.
        unregisterReceiver(networkChangeReceiver)
    }

    // Parallel lists filled by fetchSuccessType, a name and its id at the same index; until a
    // response arrives, the pager gets empty lists.
    private var saveLeaveTypeNames: ArrayList<String> = arrayListOf()
    private var saveLeaveTypeIds: ArrayList<String> = arrayListOf()

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_menu)

        presenter.attachView(this)

        // The title is replaced only in approval mode; otherwise the layout's own text stays and
        // the title bar offers the own cancellation requests.
        if (isApproval()) tvTitleBar.text = getString(R.string.approval) + " " + getString(R.string.leave)
        else tvCancellation.visibility = View.VISIBLE
        tvCancellation.setOnClickListener { startActivity(Intent(this, CancellationActivity::class.java)) }

        val intentFilter = IntentFilter()
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION)
        // onCreate never calls baseFunction itself; the tabs are built only when this receiver
        // fires or a refresh finds the device online.
        registerReceiver(networkChangeReceiver, intentFilter)

        buttonRefresh.setOnClickListener { connectionCheck() }
        buttonRecord.setOnClickListener {
            gotoRecordOffline()
        }
    }

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(AppInfo.getBaseContextLanguage(newBase))
    }

    override fun dismissButtonDialog() {
    }

    fun backToRoom(item: Leave) {
        val returnIntent = Intent()
        returnIntent.putExtra("leave", item)

        // Returns result code 202 with the leave under the "leave" extra; the zero transition
        // after finish closes the screen without an animation.
        setResult(202, returnIntent);
        finish()
        overridePendingTransition(0, 0)
    }

    override fun fetchSuccessType(types: List<LeaveTypeData>) {
        // Clearing first makes each response replace the stored types instead of appending to them
        // on repeated baseFunction runs.
        saveLeaveTypeNames.clear()
        saveLeaveTypeIds.clear()
        types.forEach {
            saveLeaveTypeNames.add(it.type)
            saveLeaveTypeIds.add(it.id)
        }
    }
}
